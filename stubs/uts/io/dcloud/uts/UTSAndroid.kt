// Stand-in for the app runtime's library (io.dcloud.uts), which no registry serves: only what Index.kt calls.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
    private var uniActivity: Activity? = null

    // The host hands in the Activity that the module works on.
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

fun <T> _uA(vararg items: T): List<T> = items.toList()
