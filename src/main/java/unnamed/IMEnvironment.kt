package unnamed

/**
 * Where the Wea server is. domain is host[:port] without scheme; WeaPROD's comes from WEA_DOMAIN.
 */
enum class IMEnvironment(val domain: String) {
    WeaPROD(System.getenv("WEA_DOMAIN") ?: "")
}
