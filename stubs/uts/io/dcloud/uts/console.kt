// Stand-in for the app runtime's library (io.dcloud.uts), which no registry serves: only what Index.kt calls.
package io.dcloud.uts

import android.util.Log

object console {
    fun warn(vararg args: Any?) {
        Log.w("console", args.joinToString(" "))
    }
}
