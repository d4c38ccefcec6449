/*
 * Checks the camera module's preview, photo, pause, stop and surface handling against FakeCamera
 * on a 360dp by 640dp xxhdpi screen, where one page unit is three physical pixels. Each test
 * registers a camera with chosen characteristics and starts the preview through start(). It then
 * inspects the views added over the decor view, the repeating request that FakeCameraFrames
 * records, and the JPEG that a photo writes. setUp clears the recorded request and tearDown stops
 * the camera, so state held in those shared objects does not carry into the next test.
 */
package uts.sdk.modules.scanCamera

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solvevio.scancamera.FakeCamera
import com.solvevio.scancamera.FakeCameraFrames
import com.solvevio.scancamera.ShadowJpegCaptureSession
import com.solvevio.scancamera.ShadowJpegSurfaceImage
import com.solvevio.scancamera.ShadowWindowSurfaceView
import com.solvevio.scancamera.WindowSurfaceHolder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaActionSound
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xxhdpi",
    shadows = [ShadowJpegCaptureSession::class, ShadowJpegSurfaceImage::class, ShadowWindowSurfaceView::class],
)
class ScanCameraTest {
    private lateinit var activity: Activity
    /**
     * Read through a getter each time, so it always follows the Activity of the current test.
     */
    private val page get() = activity.window.decorView as ViewGroup
    /**
     * The module's container is expected at this child index of the decor view.
     */
    private var pageViews = 0

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        pageViews = page.childCount
        // The recorded request lives in a shared object, so it is reset before each test.
        FakeCameraFrames.repeatingRequest = null
    }

    @After
    fun tearDown() {
        // Stopping first means a test that fails midway still removes its views and ends the
        // camera thread before the Activity is cleared.
        stopCameraByJs()
        UTSAndroid.setUniActivity(null)
    }

    /** Starts the preview as a page would, and lets the window give it its surface. */
    private fun start(top: Int = 0, left: Int = 0, width: Int = 360, height: Int = 480) {
        startCameraByJs(top, left, width, height)
        FakeCamera.settle()
        // Surfaces are created after the first settle, so the module's SurfaceView is already in
        // the page; the second settle runs what the new surface sets off on both loopers.
        ShadowWindowSurfaceView.createSurfaces(page)
        FakeCamera.settle()
    }

    private fun surfaceHolder(): WindowSurfaceHolder =
        Shadow.extract<ShadowWindowSurfaceView>(surfaceView()).fakeSurfaceHolder

    /**
     * Expects a container at index pageViews whose first child is the SurfaceView; this throws if
     * start added no view.
     */
    private fun surfaceView() = (page.getChildAt(pageViews) as ViewGroup).getChildAt(0) as SurfaceView

    /** Takes a photo as the page would; returns the answers and whether each came on the main thread. */
    private fun takePhoto(): List<Pair<String, Boolean>> {
        val answers = mutableListOf<Pair<String, Boolean>>()
        takePhotoByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                // Only args[0] is kept, cast to String, together with whether the answer ran on
                // the main looper.
                answers += args[0] as String to (Looper.myLooper() == Looper.getMainLooper())
            }
        })
        FakeCamera.settle()
        return answers
    }

    private fun jpegSize(path: String) = ImageIO.read(File(path)).let { Size(it.width, it.height) }

    /**
     * Finds the module's background thread by its exact name, so these checks depend on that name.
     */
    private fun backgroundThreadAlive() = Thread.getAllStackTraces().keys.any { it.name == "scan_camera_bg" && it.isAlive }

    @Test
    fun startLaysThePreviewOverThePageAndRepeatsItWithScanSettings() {
        FakeCamera.register(activity)
        // A box half the page wide; density 3 (1080 physical pixels over a 360 CSS page).
        start(top = 10, left = 20, width = 180, height = 200)

        assertEquals(pageViews + 1, page.childCount)
        val container = page.getChildAt(pageViews) as FrameLayout
        assertEquals(android.graphics.Color.BLACK, (container.background as ColorDrawable).color)
        val params = container.layoutParams as FrameLayout.LayoutParams
        // Each page unit becomes three pixels: top 10 and left 20 give margins 30 and 60, and
        // 180x200 gives 540x600.
        assertEquals(listOf(30, 60, 540, 600), listOf(params.topMargin, params.leftMargin, params.width, params.height))
        // A 1440x1080 buffer turned by 90 degrees is 3:4, so 540x600 shows it at 450x600.
        val surfaceParams = surfaceView().layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(450, 600, Gravity.CENTER), listOf(surfaceParams.width, surfaceParams.height, surfaceParams.gravity))

        val preview = FakeCameraFrames.repeatingRequest
        assertNotNull(preview)
        // The preview must target the surface the window handed out.
        assertTrue(preview!!.targets.contains(surfaceHolder().surface))
        // Continuous picture is expected because the default camera lists it among its focus
        // modes.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, preview.get(CaptureRequest.CONTROL_AF_MODE))
        // The central 60% of a 4000x3000 active array.
        val centre = MeteringRectangle(Rect(800, 600, 3200, 2400), MeteringRectangle.METERING_WEIGHT_MAX)
        assertEquals(listOf(centre), preview.get(CaptureRequest.CONTROL_AF_REGIONS)!!.toList())
        assertEquals(listOf(centre), preview.get(CaptureRequest.CONTROL_AE_REGIONS)!!.toList())
    }

    @Test
    fun takePhotoSavesAnUprightJpegInTheCacheAndAnswersOnTheMainThread() {
        FakeCamera.register(activity)
        start()

        val answers = takePhoto()
        assertEquals(1, answers.size)
        val (path, onMainThread) = answers[0]
        assertTrue(onMainThread)
        // The photo must be written directly in the Activity's cache directory under a
        // scan_<digits>.jpg name.
        assertEquals(activity.cacheDir.absolutePath, File(path).parent)
        assertTrue(File(path).name, File(path).name.matches(Regex("scan_\\d+\\.jpg")))
        // The 1920x1440 JPEG, turned by the sensor's 90 degrees.
        assertEquals(Size(1440, 1920), jpegSize(path))
    }

    @Test
    fun stopRemovesTheViewsEndsTheThreadAndLeavesNoCamera() {
        FakeCamera.register(activity)
        start()
        // The thread must be alive after start, so its absence after stop shows that stop ended
        // it.
        assertTrue(backgroundThreadAlive())

        stopCameraByJs()
        // Stop must remove the container, leaving the page with its original child count.
        assertEquals(pageViews, page.childCount)
        assertFalse(backgroundThreadAlive())
        // With no open camera the answer is "" at once, before any looper runs.
        val answers = mutableListOf<Any?>()
        takePhotoByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?) { answers.addAll(args) }
        })
        assertEquals(listOf<Any?>(""), answers)
    }

    @Test
    fun stopWhileTheCameraOpensClosesItAndTheNextStartOpensAgain() {
        FakeCamera.register(activity)
        startCameraByJs(0, 0, 360, 480)
        FakeCamera.settle()
        // The camera thread is held, so the open is still pending when stop comes.
        shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "scan_camera_bg" }).pause()
        ShadowWindowSurfaceView.createSurfaces(page)
        stopCameraByJs()
        // Stopping while the open is still pending must leave no device open.
        assertFalse(FakeCamera.deviceOpen())

        // A fresh start must still reach a preview on the current surface.
        start()
        assertTrue(FakeCameraFrames.repeatingRequest!!.targets.contains(surfaceHolder().surface))
    }

    @Test
    fun theWindowTakingTheSurfaceAwayAndBackGetsThePreviewOnTheNewOne() {
        FakeCamera.register(activity)
        start()

        // Destroying the surface releases it and must close the camera device.
        surfaceHolder().destroy()
        assertFalse(FakeCamera.deviceOpen())
        // A new surface is handed out. After settling, the preview must target it and a photo must
        // still return a path.
        surfaceHolder().create()
        FakeCamera.settle()
        assertTrue(FakeCameraFrames.repeatingRequest!!.targets.contains(surfaceHolder().surface))
        assertTrue(takePhoto().single().first.isNotEmpty())
    }

    @Test
    fun pauseStopsThePreviewButNotThePhotoAndResumeSetsItAgain() {
        FakeCamera.register(activity)
        start()

        pauseCameraByJs()
        // The shadow session's stopRepeating clears the request, so null here means the preview
        // stopped; the photo below must still succeed.
        assertNull(FakeCameraFrames.repeatingRequest)
        assertTrue(takePhoto().single().first.isNotEmpty())

        resumeCameraByJs()
        assertTrue(FakeCameraFrames.repeatingRequest!!.targets.contains(surfaceHolder().surface))
    }

    @Test
    fun sizesPickTheClosestRatioWithinTheCapElseTheSmallest() {
        FakeCamera.register(
            activity,
            orientation = 0,
            previewSizes = listOf(Size(1920, 1080), Size(1280, 960), Size(1440, 1080), Size(2560, 1920)),
            jpegSizes = listOf(Size(2560, 1920), Size(2048, 1536)),
        )
        start()

        // 4:3 within 1920x1440: 1440x1080 beats 1920x1080's ratio and 1280x960's area; 2560x1920 is over.
        assertEquals(Size(1440, 1080), Size(surfaceHolder().width, surfaceHolder().height))
        // Every JPEG size is over the cap: the smallest is taken.
        assertEquals(Size(2048, 1536), jpegSize(takePhoto().single().first))
    }

    @Test
    fun focusFallsBackToMacroAndNoRegionsWithoutSupport() {
        FakeCamera.register(
            activity,
            afModes = intArrayOf(CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_MACRO),
            maxRegions = 0,
        )
        start()

        val preview = FakeCameraFrames.repeatingRequest!!
        // Without continuous picture in the mode list, macro is expected. With zero regions
        // allowed, neither focus nor exposure regions may be set.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_MACRO, preview.get(CaptureRequest.CONTROL_AF_MODE))
        assertNull(preview.get(CaptureRequest.CONTROL_AF_REGIONS))
        assertNull(preview.get(CaptureRequest.CONTROL_AE_REGIONS))
    }

    @Test
    fun shutterClicksOnlyInNormalRingerMode() {
        FakeCamera.register(activity)
        start()

        takePhoto()
        // Counts come from ShadowMediaActionSound. In silent mode the photo still returns a path,
        // but the count must stay at one.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        activity.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertTrue(takePhoto().single().first.isNotEmpty())
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
    }

    @Test
    fun noViewWithoutABackCamera() {
        // Only a front camera is registered, so start must add no view and set no repeating
        // request.
        FakeCamera.register(activity, facing = CameraCharacteristics.LENS_FACING_FRONT)
        start()

        assertEquals(pageViews, page.childCount)
        assertNull(FakeCameraFrames.repeatingRequest)
    }

    @Test
    fun startWithNoActivityOnlyWarns() {
        FakeCamera.register(activity)
        // The camera is registered but the Activity is cleared before start. The test expects
        // exactly one message under the console tag, no added view and no background thread.
        UTSAndroid.setUniActivity(null)
        start()

        assertEquals(listOf("scan-camera: 无法获取 Activity"), ShadowLog.getLogsForTag("console").map { it.msg })
        assertEquals(pageViews, page.childCount)
        assertFalse(backgroundThreadAlive())
    }
}
