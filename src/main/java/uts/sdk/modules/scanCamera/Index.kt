/*
 * Exposes a native camera preview, photo capture and permission checks to script code through the
 * UTS bridge. Each function-typed value forwards to ScanCameraNative or UTSAndroid, and each ByJs
 * function is a thin entry point that adapts a UTSCallback into a Kotlin lambda. Starting the
 * camera needs the current uni Activity, while capture, stop, pause and resume call
 * ScanCameraNative directly with no Activity check.
 */
package uts.sdk.modules.scanCamera

import android.app.Activity

import com.solvevio.scancamera.ScanCameraNative

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

val startCamera: (top: Number, left: Number, width: Number, height: Number) -> Unit = fun(top: Number, left: Number, width: Number, height: Number) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        console.warn("scan-camera: 无法获取 Activity")
        return
    }
    // Number arguments are truncated to Int before being passed on, so a width of 320.9 becomes
    // 320.
    ScanCameraNative.start(activity, top.toInt(), left.toInt(), width.toInt(), height.toInt())
}

val takePhoto: ((path: String) -> Unit) -> Unit = fun(callback: (path: String) -> Unit) {
    ScanCameraNative.capture(callback)
}

val stopCamera: () -> Unit = fun() {
    ScanCameraNative.stop()
}

val pauseCamera: () -> Unit = fun() {
    ScanCameraNative.pause()
}

val resumeCamera: () -> Unit = fun() {
    ScanCameraNative.resume()
}

val checkCameraPermission: (callback: (granted: Boolean) -> Unit) -> Unit = fun(callback: (granted: Boolean) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // Without an Activity, the permission is reported as not granted rather than raising an
        // error.
        callback(false)
        return
    }
    val granted = UTSAndroid.checkSystemPermissionGranted(activity, _uA("android.permission.CAMERA"))
    callback(granted)
}

val checkAlbumPermission: (callback: (granted: Boolean) -> Unit) -> Unit = fun(callback: (granted: Boolean) -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        callback(false)
        return
    }
    val grantedImages = UTSAndroid.checkSystemPermissionGranted(activity, _uA("android.permission.READ_MEDIA_IMAGES"))
    val grantedStorage = UTSAndroid.checkSystemPermissionGranted(activity, _uA("android.permission.READ_EXTERNAL_STORAGE"))
    // Either permission counts as album access, so the result is true if the system has granted at
    // least one of the two.
    callback(grantedImages || grantedStorage)
}

fun startCameraByJs(top: Number, left: Number, width: Number, height: Number) {
    startCamera(top, left, width, height)
}

fun takePhotoByJs(callback: UTSCallback) {
    // The wrapper is created once and kept on the callback for reuse
    if (callback.fnJS == null) {
        callback.fnJS = fun(path: String) { callback.invoke(path) }
    }
    takePhoto(callback.fnJS as (path: String) -> Unit)
}

fun stopCameraByJs() {
    stopCamera()
}

fun pauseCameraByJs() {
    pauseCamera()
}

fun resumeCameraByJs() {
    resumeCamera()
}

fun checkCameraPermissionByJs(callback: UTSCallback) {
    // Uses the same wrapper caching as takePhotoByJs, but forwards a Boolean to the script
    // callback.
    if (callback.fnJS == null) {
        callback.fnJS = fun(granted: Boolean) { callback.invoke(granted) }
    }
    checkCameraPermission(callback.fnJS as (granted: Boolean) -> Unit)
}

fun checkAlbumPermissionByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(granted: Boolean) { callback.invoke(granted) }
    }
    checkAlbumPermission(callback.fnJS as (granted: Boolean) -> Unit)
}
