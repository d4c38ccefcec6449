// Stand-in for the app runtime's library (io.dcloud.uts), which no registry serves: only what Index.kt calls.
package io.dcloud.uts

// The host implements invoke to get the results; fnJS keeps the module's wrapper for reuse.
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
