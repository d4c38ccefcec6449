/*
 * Runs the module from start to end against the fake camera and prints what comes back instead of
 * asserting. It prints the camera permission answer before and after the grant, the count of views
 * added over the page after start and after stop, the photo's path with its decoded JPEG size, and
 * the album answer. FakeCamera.settle() follows each step that hands work between the camera
 * thread and the main thread, and createSurfaces gives the preview its surface as the window
 * would.
 */
package uts.sdk.modules.scanCamera

import android.Manifest
import android.app.Activity
import android.view.ViewGroup
import com.solvevio.scancamera.FakeCamera
import com.solvevio.scancamera.ShadowJpegCaptureSession
import com.solvevio.scancamera.ShadowJpegSurfaceImage
import com.solvevio.scancamera.ShadowWindowSurfaceView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import javax.imageio.ImageIO

/** Plays the app runtime's part: hands the module the Activity and calls each ...ByJs function in turn. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJpegCaptureSession::class, ShadowJpegSurfaceImage::class, ShadowWindowSurfaceView::class])
class ScanCameraExample {
    /**
     * Prints each answer. When the first argument is a non-empty String, it is read as a JPEG path
     * and decoded to print its size; any other answer prints only the name line.
     */
    private fun printing(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            println("$name -> ${args.joinToString()}")
            val path = args.firstOrNull() as? String ?: return
            if (path.isNotEmpty()) ImageIO.read(File(path)).let { println("$name: JPEG ${it.width}x${it.height}") }
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        FakeCamera.register(activity)
        val page = activity.window.decorView as ViewGroup
        // Counts the children already on the decor view before start, so the later counts show
        // only views the module added.
        val pageViews = page.childCount

        checkCameraPermissionByJs(printing("checkCameraPermission"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        checkCameraPermissionByJs(printing("checkCameraPermission"))

        // Arguments are top, left, width and height in page units.
        startCameraByJs(0, 0, 360, 480)
        FakeCamera.settle()
        ShadowWindowSurfaceView.createSurfaces(page)
        FakeCamera.settle()
        // The surface is created only once the module's view is in the page, and the second settle
        // runs the work that the new surface sets off.
        println("views over the page after start: ${page.childCount - pageViews}")

        takePhotoByJs(printing("takePhoto"))
        FakeCamera.settle()
        pauseCameraByJs()
        resumeCameraByJs()
        stopCameraByJs()
        println("views over the page after stop: ${page.childCount - pageViews}")

        checkAlbumPermissionByJs(printing("checkAlbumPermission"))
    }
}
