// Stand-in for the camera hardware, a device this machine lacks: a back camera for Robolectric's
// ShadowCameraManager, and shadows that deliver a real JPEG into the ImageReader a capture targets.
// Compiled with the tests and the example only.
package com.solvevio.scancamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/** Registers one camera with the given characteristics; the defaults are a back camera with continuous focus. */
object FakeCamera {
    fun register(
        context: Context,
        facing: Int = CameraCharacteristics.LENS_FACING_BACK,
        orientation: Int = 90,
        previewSizes: List<Size> = listOf(Size(1920, 1080), Size(1440, 1080), Size(1280, 960)),
        jpegSizes: List<Size> = listOf(Size(4000, 3000), Size(1920, 1440), Size(1280, 720)),
        afModes: IntArray = intArrayOf(CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE),
        maxRegions: Int = 1,
        activeArray: Rect = Rect(0, 0, 4000, 3000),
    ) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegions)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegions)
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes)
        val map = StreamConfigurationMapBuilder.newBuilder()
        previewSizes.forEach { map.addOutputSize(it) }
        jpegSizes.forEach { map.addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, read as JPEG */, it) }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    /** Whether the camera device opened last is still open. */
    fun deviceOpen(): Boolean {
        val device: Any = ReflectionHelpers.getStaticField(ShadowCameraManager::class.java, "lastDevice") ?: return false
        return !ReflectionHelpers.getField<Boolean>(Shadow.extract(device), "closed")
    }

    /** The camera's work hops between its thread and the main thread: lets both run until all is done. */
    fun settle() {
        repeat(5) { ShadowLooper.getAllLoopers().forEach { if (it.thread.isAlive) shadowOf(it).idle() } }
    }
}

/** JPEG frames handed from the fake camera to the fake ImageReader planes, per reader. */
object FakeCameraFrames {
    private val pending: MutableMap<ImageReader, ByteArray> = Collections.synchronizedMap(WeakHashMap())

    /** The repeating request in force on the session, or null when none is. */
    @Volatile var repeatingRequest: CaptureRequest? = null

    fun offer(reader: ImageReader, jpeg: ByteArray) { pending[reader] = jpeg }
    fun take(reader: ImageReader): ByteArray? = pending.remove(reader)

    /** A real JPEG, left half red and right half blue, made with Bitmap.compress. */
    fun makeJpeg(width: Int, height: Int): ByteArray {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val row = IntArray(width) { x -> if (x < width / 2) Color.RED else Color.BLUE }
        for (y in 0 until height) bmp.setPixels(row, 0, width, 0, y, width, 1)
        val out = ByteArrayOutputStream()
        check(bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "compress failed" }
        return out.toByteArray()
    }

    /** The ImageReader behind a surface made by the (LEGACY) ShadowImageReader, else null. */
    fun readerOf(surface: Surface): ImageReader? {
        if (surface.javaClass.name != "org.robolectric.shadows.ShadowImageReader\$FakeSurface") return null
        val shadowReader: ShadowImageReader = ReflectionHelpers.getField(surface, "this\$0")
        return ReflectionHelpers.getField(shadowReader, "imageReader")
    }
}

/**
 * Robolectric's ShadowCameraCaptureSessionImpl.capture() only returns 1. This one also exposes a
 * JPEG into every ImageReader surface the request targets: it queues the bytes for the reader and
 * lock/unlockCanvasAndPost()s the reader's surface, which makes ShadowImageReader post
 * onImageAvailable to the listener's handler. It also keeps the repeating request in force.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
open class ShadowJpegCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        for (target in request.targets) {
            val reader = FakeCameraFrames.readerOf(target) ?: continue
            if (reader.imageFormat != ImageFormat.JPEG) continue
            FakeCameraFrames.offer(reader, FakeCameraFrames.makeJpeg(reader.width, reader.height))
            target.unlockCanvasAndPost(target.lockCanvas(null))
        }
        return 1
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        FakeCameraFrames.repeatingRequest = request
        return 1
    }

    @Implementation
    protected fun stopRepeating() {
        FakeCameraFrames.repeatingRequest = null
    }
}

/**
 * LEGACY ShadowImageReader acquires images but leaves SurfaceImage.nativeCreatePlanes unshadowed,
 * so Image.getPlanes() throws. This shadow returns one plane holding the queued JPEG. It extends
 * ShadowSurfaceImage because ShadowImageReader casts to it.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
open class ShadowJpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val reader: ImageReader = ReflectionHelpers.getField(image, "this\$0")
        val bytes = FakeCameraFrames.take(reader) ?: ByteArray(0)
        val planeClass = image.javaClass.declaredClasses.first { it.simpleName == "SurfacePlane" }
        val plane = ReflectionHelpers.callConstructor(
            planeClass,
            ClassParameter.from(image.javaClass, image),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(ByteBuffer::class.java, ByteBuffer.wrap(bytes)),
        )
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
