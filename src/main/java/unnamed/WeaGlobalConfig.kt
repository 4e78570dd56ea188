/*
 * Holds one mutable, process-wide environment setting, which defaults to WeaPROD.
 */
package unnamed

object WeaGlobalConfig {
    var env: IMEnvironment = IMEnvironment.WeaPROD
}
