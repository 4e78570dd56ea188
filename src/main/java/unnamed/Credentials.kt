package unnamed

import java.io.File
import java.net.URI

/**
 * The KEY=VALUE lines of a local credentials file, as a Map.
 */
fun credentials(path: String): Map<String, String> = parseCredentials(File(path).readText())

/**
 * The KEY=VALUE lines of the body fetched from an http(s) URL, as a Map.
 */
fun credentialsFromUrl(url: String): Map<String, String> = parseCredentials(URI(url).toURL().readText())

private fun parseCredentials(text: String): Map<String, String> =
    text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
