/*
 * Shows a back-camera preview as a SurfaceView laid over the host activity's window at a rectangle
 * given in page CSS pixels, and takes JPEG stills that are turned upright, written to the cache
 * directory and returned as a file path. start tears down any earlier run, starts a background
 * handler thread and, on the UI thread, sizes the camera streams and adds the views; the surface
 * callback then opens the camera, and createSession builds a session with the preview surface and
 * an ImageReader and starts a repeating preview. capture sends one still request and hands its
 * callback to the reader listener through the shared photoCallback field, which saveJpeg takes and
 * clears. All state lives in fields of this singleton, so stop, or a new start, releases
 * everything before the fields are reused. Camera callbacks and the reader listener run on the
 * background handler, while view work and the results of a finished or failed still are posted to
 * the UI thread.
 */
package com.solvevio.scancamera

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.AudioManager
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

object ScanCameraNative {

    /**
     * Set by start and cleared by stopInternal; openCamera and saveJpeg treat null as not running,
     * and capture answers "" when it is null.
     */
    private var hostActivity: Activity? = null
    /**
     * Black container added to the window's decor view at the physical viewport rectangle;
     * stopInternal detaches it.
     */
    private var previewContainer: FrameLayout? = null
    private var previewView: SurfaceView? = null
    /**
     * Non-null from onOpened until a close, disconnect or error; openCamera does nothing while it
     * is set.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Stored only in onConfigured, so a failed configuration leaves it null.
     */
    private var captureSession: CameraCaptureSession? = null
    /**
     * JPEG reader for stills, made anew for each session with room for two images.
     */
    private var imageReader: ImageReader? = null
    // The surface the session was made with; resume sets the preview on it again.
    private var previewSurface: Surface? = null
    /**
     * Camera state callbacks, capture callbacks and the reader listener all run on this thread's
     * handler.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * Callback of the pending still; saveJpeg or onCaptureFailed clears it when answering, so a
     * second answer for the same request finds it null or replaced.
     */
    private var photoCallback: ((String) -> Unit)? = null
    /**
     * previewSize is also the fixed buffer size of the SurfaceView, and surfaceChanged waits for
     * the surface to report exactly this size.
     */
    private var previewSize: Size? = null
    private var captureSize: Size? = null
    /**
     * True while openCamera waits for onOpened; it blocks a second open, and stopInternal clears
     * it to cancel the pending one.
     */
    private var opening = false
    /**
     * Degrees read from SENSOR_ORIENTATION, 90 until read; it drives both the on-screen aspect of
     * the preview and the JPEG rotation.
     */
    private var sensorOrientation = 90

    // 扫码模式的对焦/测光参数
    private var afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
    private var sensorArraySize: Rect? = null    // 传感器有效画幅尺寸（AF/AE区域计算）
    /**
     * Zero means the device takes no AF regions, and applyScanFocusAndExposure then sets none.
     */
    private var maxAfRegions = 0
    private var maxAeRegions = 0
    // 拍照快门提示音
    private var shutterSound: MediaActionSound? = null

    @JvmStatic
    fun start(context: Context, top: Int, left: Int, width: Int, height: Int) {
        // Any earlier run is torn down first, so repeated start calls reuse the fields without
        // leaving an old camera or container behind.
        stopInternal()
        val activity = context as? Activity ?: run {
            Log.e(TAG, "context 不是 Activity，请传入 getUniActivity()")
            return
        }
        hostActivity = activity
        // The thread must exist before the camera opens, because openCamera and createSession pass
        // backgroundHandler to the camera calls.
        startBackgroundThread()
        // 回主线程建预览（窗口 decorView 仅主线程可读写）
        activity.runOnUiThread { setupPreview(activity, top, left, width, height) }
    }

    @JvmStatic
    fun capture(callback: (String) -> Unit) {
        val device = cameraDevice
        val session = captureSession
        val reader = imageReader
        val activity = hostActivity
        // Not running: the empty answer is given at once on the calling thread.
        if (device == null || session == null || reader == null || activity == null) {
            callback("")
            return
        }

        // Stored before the request is sent, so the reader listener on the background thread finds
        // it when the JPEG arrives.
        photoCallback = callback
        playShutterSound()
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(reader.surface)
            // 静态照片：JPEG_ORIENTATION 固定为 0，方向由 rotateJpeg 统一处理
            builder.set(CaptureRequest.JPEG_ORIENTATION, 0)
            // Stills use the same AF mode and central metering region as the preview.
            applyScanFocusAndExposure(builder)
            // The photo arrives through the ImageReader listener; a failed capture answers "".
            session.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    Log.e(TAG, "capture failed: ${failure.reason}")
                    // If a later capture has replaced the stored callback, this stale failure
                    // leaves it alone.
                    if (photoCallback !== callback) return
                    photoCallback = null
                    activity.runOnUiThread { callback("") }
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            // A request that cannot be built or sent answers "" at once on the calling thread.
            Log.e(TAG, "capture error", e)
            photoCallback = null
            callback("")
        }
    }

    @JvmStatic
    fun stop() = stopInternal()

    @JvmStatic
    fun pause() {
        // Camera, session and views stay open, so capture still works while paused.
        val session = captureSession ?: return
        // stopRepeating halts only the preview stream; resume starts a fresh repeating request.
        try { session.stopRepeating() } catch (e: Exception) { Log.e(TAG, "pause", e) }
    }

    @JvmStatic
    fun resume() {
        val session = captureSession ?: return
        val device = cameraDevice ?: return
        val surface = previewSurface ?: return
        startPreview(session, device, surface)
    }

    private fun stopInternal() {
        // Releases the camera objects first and then the views; it can be called from any thread.
        photoCallback = null
        // A pending open is cancelled: its onOpened closes the device.
        opening = false
        try { captureSession?.close() } catch (e: Exception) { Log.e(TAG, "close session", e) }
        captureSession = null
        try { cameraDevice?.close() } catch (e: Exception) { Log.e(TAG, "close device", e) }
        cameraDevice = null
        try { imageReader?.close() } catch (e: Exception) { Log.e(TAG, "close reader", e) }
        imageReader = null
        previewSurface = null
        try { shutterSound?.release() } catch (e: Exception) { Log.e(TAG, "release shutter sound", e) }
        shutterSound = null
        // Fields are cleared before the removal runs, so the UI work uses these captured copies
        // while a following start begins from null fields.
        val capturedView = previewView
        val capturedContainer = previewContainer
        val capturedActivity = hostActivity
        previewView = null
        previewContainer = null
        hostActivity = null
        // Lets a caller off the main thread wait, at most 400 ms, for the views to be removed;
        // after the timeout it goes on regardless.
        val latch = CountDownLatch(1)
        val removeViews = Runnable {
            try {
                try {
                    capturedView?.setZOrderOnTop(false)
                } catch (e: Exception) {
                    Log.e(TAG, "clear zOrder", e)
                }
                (capturedContainer?.parent as? ViewGroup)?.removeView(capturedContainer)
                capturedContainer?.removeAllViews()
            } catch (e: Exception) {
                Log.e(TAG, "removeView", e)
            } finally {
                // countDown sits in finally, so the waiting thread is released even when removal
                // throws.
                latch.countDown()
            }
        }
        // No activity means nothing was added to a window, so only the thread is stopped.
        if (capturedActivity == null) {
            stopBackgroundThread()
            return
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            removeViews.run()
        } else {
            capturedActivity.runOnUiThread(removeViews)
            try {
                latch.await(400, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Log.e(TAG, "wait removeView", e)
            }
        }
        stopBackgroundThread()
    }

    // 快门提示音：仅在未静音时播放（普通模式=铃声档才出声，静音/震动=不响）
    private fun playShutterSound() {
        try {
            val audioManager = hostActivity?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Without an AudioManager the sound still plays; only a known ringer mode other than
            // normal mutes it.
            if (audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
            if (shutterSound == null) {
                // Loaded once and reused for later captures until stopInternal releases it.
                shutterSound = MediaActionSound().also { it.load(MediaActionSound.SHUTTER_CLICK) }
            }
            shutterSound?.play(MediaActionSound.SHUTTER_CLICK)
        } catch (e: Exception) {
            Log.e(TAG, "shutter sound", e)
        }
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("scan_camera_bg").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        try {
            // quitSafely lets messages already due run before the looper ends, and join blocks the
            // caller until the thread has exited.
            backgroundThread?.quitSafely()
            backgroundThread?.join()
        } catch (e: Exception) {
            Log.e(TAG, "stop bg thread", e)
        }
        backgroundThread = null
        backgroundHandler = null
    }

    // CSS 逻辑像素 → 物理像素（页面 CSS 宽 = widthPixels/density，故按 density 缩放）
    private fun toPhysicalRect(activity: Activity, cssTop: Int, cssLeft: Int, cssWidth: Int, cssHeight: Int): IntArray {
        // Example: density 3 (widthPixels 1080 over a 360 CSS page) turns top 50 into 150 and a
        // 180-wide box into 540.
        val scale = activity.resources.displayMetrics.density
        // Values come back in the order top, left, width, height, with fractions truncated.
        return intArrayOf(
            (cssTop * scale).toInt(),
            (cssLeft * scale).toInt(),
            (cssWidth * scale).toInt(),
            (cssHeight * scale).toInt()
        )
    }

    // SurfaceView 放进黑色容器，居中按 buffer 比例缩放（contain）
    private fun setupPreview(activity: Activity, top: Int, left: Int, width: Int, height: Int) {
        // Sizes must be known first, because the surface buffer and the contain box both come from
        // previewSize; on failure no views are added.
        if (!prepareCameraSizes(activity)) {
            Log.e(TAG, "prepareCameraSizes failed")
            return
        }
        val buffer = previewSize ?: return

        val vp = toPhysicalRect(activity, top, left, width, height)
        // vp holds top, left, width, height in physical pixels, and size is the largest box with
        // the buffer's on-screen aspect that fits inside vp.
        val size = computeContainSize(vp[2], vp[3], buffer.width, buffer.height, sensorOrientation)

        val container = FrameLayout(activity).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            clipChildren = true   // 超出容器的部分被裁掉
        }
        val containerParams = FrameLayout.LayoutParams(vp[2], vp[3]).apply {
            // The margins place the container at the viewport's left and top within the decor
            // view.
            leftMargin = vp[1]
            topMargin = vp[0]
        }

        val surfaceView = SurfaceView(activity).apply {
            // setZOrderOnTop(true) 需在 view 加到窗口前设置
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.OPAQUE)
            // The surface buffer gets the chosen preview size rather than the view's size, and
            // surfaceChanged checks for this size before opening.
            holder.setFixedSize(buffer.width, buffer.height)
        }
        val surfaceParams = FrameLayout.LayoutParams(size[0], size[1]).apply {
            // Centring leaves the unused part of the viewport showing the container's black
            // background.
            gravity = Gravity.CENTER
        }
        container.addView(surfaceView, surfaceParams)
        (activity.window.decorView as ViewGroup).addView(container, containerParams)
        Log.d(TAG, "addView viewport=${vp[2]}x${vp[3]} surface=${size[0]}x${size[1]} buf=${buffer.width}x${buffer.height} orient=$sensorOrientation")

        // Kept only after the views are attached, so stopInternal can detach them later.
        previewContainer = container
        previewView = surfaceView

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(TAG, "surfaceCreated")
            }
            // Opening here rather than in surfaceCreated waits for the buffer size; openCamera
            // ignores repeat calls while it is opening or open.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
                Log.d(TAG, "surfaceChanged ${w}x${h}")
                // surface 尺寸与预览 buffer 一致时才开相机
                if (previewSize != null && (w != previewSize!!.width || h != previewSize!!.height)) return
                openCamera(holder.surface)
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.d(TAG, "surfaceDestroyed")
                // The session is bound to this surface: close the camera, so that surfaceChanged
                // opens it again on the window's next surface.
                try { captureSession?.close() } catch (e: Exception) { Log.e(TAG, "close session", e) }
                captureSession = null
                try { cameraDevice?.close() } catch (e: Exception) { Log.e(TAG, "close device", e) }
                cameraDevice = null
                try { imageReader?.close() } catch (e: Exception) { Log.e(TAG, "close reader", e) }
                imageReader = null
                previewSurface = null
            }
        })
    }

    // 按 buffer 实际比例居中缩放，不改形状（contain）：旋转 0/180 用 w/h，90/270 用 h/w。
    private fun computeContainSize(portW: Int, portH: Int, bufW: Int, bufH: Int, sensorOrient: Int): IntArray {
        // Zero or negative dimensions skip the scaling, and the viewport size is returned
        // unchanged.
        if (bufH <= 0 || portW <= 0 || portH <= 0) return intArrayOf(portW, portH)
        val swap = sensorOrient % 180 != 0
        val ratio = if (swap) bufH.toFloat() / bufW else bufW.toFloat() / bufH
        // Example: a 1080x1080 viewport, a 1920x1440 buffer and orientation 90 give ratio
        // 1440/1920 = 0.75; 1.0 > 0.75, so the surface becomes 810x1080.
        return if (portW.toFloat() / portH > ratio) {
            intArrayOf((portH * ratio).toInt(), portH)   // viewport 更宽 → 高撑满、左右留边
        } else {
            intArrayOf(portW, (portW / ratio).toInt())   // viewport 更窄 → 宽撑满、上下留边
        }
    }

    /**
     * Fills the shared fields from the first back-facing camera; false when none exists, it has no
     * stream map, or the lookup throws.
     */
    private fun prepareCameraSizes(activity: Activity): Boolean {
        try {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                    // 扫码模式：AF/AE 测光区域（视野中央 60%，免点击对焦）+ 连续对焦
                    sensorArraySize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    maxAfRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0
                    maxAeRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
                    afMode = pickAfMode(chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))
                    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return false
                    // Both streams aim at 4:3 within an area of 1920x1440 = 2,764,800 pixels.
                    previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceHolder::class.java), 1920, 1440, 4.0 / 3.0)
                    captureSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), 1920, 1440, 4.0 / 3.0)
                    return previewSize != null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "prepareCameraSizes", e)
        }
        return false
    }

    /**
     * opening and cameraDevice together turn a second call into a no-op until the current device
     * is closed.
     */
    private fun openCamera(previewSurface: Surface) {
        val activity = hostActivity ?: return
        if (opening || cameraDevice != null) return
        opening = true
        try {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            var backCameraId: String? = null
            for (id in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                if (chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraId = id
                    sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                    // Sizes normally come from prepareCameraSizes; this path fills only those
                    // still null.
                    if (previewSize == null || captureSize == null) {
                        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        if (map != null) {
                            if (previewSize == null) previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceHolder::class.java), 1920, 1440, 4.0 / 3.0)
                            if (captureSize == null) captureSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), 1920, 1440, 4.0 / 3.0)
                        }
                    }
                    break
                }
            }
            if (backCameraId == null) {
                opening = false
                Log.e(TAG, "no back camera")
                return
            }
            Log.d(TAG, "openCamera backCameraId=$backCameraId sensorOrient=$sensorOrientation")
            // The state callbacks run on the background handler, never on the UI thread.
            manager.openCamera(backCameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    if (!opening) { device.close(); return }
                    opening = false
                    cameraDevice = device
                    Log.d(TAG, "camera opened, createSession")
                    createSession(device, previewSurface)
                }
                override fun onDisconnected(device: CameraDevice) {
                    // Disconnect and error both release the device and clear the field, so
                    // openCamera accepts a later call.
                    opening = false
                    device.close()
                    cameraDevice = null
                }
                override fun onError(device: CameraDevice, error: Int) {
                    opening = false
                    device.close()
                    cameraDevice = null
                    Log.e(TAG, "openCamera error: $error")
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            opening = false
            Log.e(TAG, "openCamera", e)
        }
    }

    /**
     * The stored previewSurface and captureSession are set only once the two-output session is
     * configured.
     */
    private fun createSession(device: CameraDevice, previewSurface: Surface) {
        // Falls back to the preview size, then to a fixed 1080x1920, when no capture size is
        // known.
        val captureDim = captureSize ?: previewSize ?: Size(1080, 1920)
        imageReader = ImageReader.newInstance(captureDim.width, captureDim.height, ImageFormat.JPEG, 2)
        imageReader?.setOnImageAvailableListener({ reader ->
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try { saveJpeg(image) } finally { image.close() }
        }, backgroundHandler)

        try {
            device.createCaptureSession(
                listOf(previewSurface, imageReader!!.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        this@ScanCameraNative.previewSurface = previewSurface
                        Log.d(TAG, "session configured, startPreview")
                        startPreview(session, device, previewSurface)
                    }
                    // No session is stored here, so capture answers "" and resume does nothing.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "session config failed")
                    }
                },
                backgroundHandler
            )
        } catch (e: Exception) {
            Log.e(TAG, "createSession", e)
        }
    }

    private fun startPreview(session: CameraCaptureSession, device: CameraDevice, surface: Surface) {
        try {
            // The repeating request targets only the preview surface; the reader gets frames only
            // from capture's still requests.
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            applyScanFocusAndExposure(builder)
            session.setRepeatingRequest(builder.build(), null, backgroundHandler)
        } catch (e: Exception) {
            Log.e(TAG, "startPreview", e)
        }
    }

    private fun applyScanFocusAndExposure(builder: CaptureRequest.Builder) {
        // Shared by preview and still requests, so both run with the same focus, exposure and
        // white-balance settings.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AF_MODE, afMode)
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        // 区域测光：对视野中央 60% 区域对焦+测光
        val sensor = sensorArraySize ?: return
        // When neither AF nor AE regions are supported, the request keeps the device's default
        // regions.
        if (maxAfRegions <= 0 && maxAeRegions <= 0) return
        val w = sensor.width(); val h = sensor.height()
        // Example: a 4000x3000 active array gives the rectangle (800, 600, 3200, 2400), the
        // central 60% on each axis.
        val rect = Rect((w * 0.2f).toInt(), (h * 0.2f).toInt(), (w * 0.8f).toInt(), (h * 0.8f).toInt())
        val weight = MeteringRectangle.METERING_WEIGHT_MAX
        val mr = arrayOf(MeteringRectangle(rect, weight))
        if (maxAfRegions > 0) builder.set(CaptureRequest.CONTROL_AF_REGIONS, mr)
        if (maxAeRegions > 0) builder.set(CaptureRequest.CONTROL_AE_REGIONS, mr)
    }

    // 优先连续对焦（CONTINUOUS_PICTURE），不可用时依次退 MACRO、AUTO，再退 OFF
    private fun pickAfMode(modes: IntArray?): Int {
        // A missing or empty mode list falls back to continuous picture without checking support.
        if (modes == null || modes.isEmpty()) return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        if (modes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        if (modes.contains(CaptureRequest.CONTROL_AF_MODE_MACRO)) return CaptureRequest.CONTROL_AF_MODE_MACRO
        if (modes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) return CaptureRequest.CONTROL_AF_MODE_AUTO
        return CaptureRequest.CONTROL_AF_MODE_OFF
    }

    private fun saveJpeg(image: Image) {
        // Runs on the background thread from the reader listener; the bytes are copied out of the
        // plane before the listener closes the image.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val rotated = rotateJpeg(bytes, sensorOrientation)
        val activity = hostActivity
        // Taken and cleared here, so an image with no pending capture is rotated and then dropped.
        val callback = photoCallback
        photoCallback = null
        if (activity == null || callback == null) return
        // Files are named by the current millisecond and left in cacheDir.
        val outFile = File(activity.cacheDir, "scan_${System.currentTimeMillis()}.jpg")
        try {
            FileOutputStream(outFile).use { it.write(rotated) }
            activity.runOnUiThread { callback(outFile.absolutePath) }
        } catch (e: Exception) {
            Log.e(TAG, "saveJpeg", e)
            activity.runOnUiThread { callback("") }
        }
    }

    // 照片统一转为直立方向：按 sensorOrientation（0/90/180/270）把 JPEG 像素顺时针旋转
    private fun rotateJpeg(bytes: ByteArray, orientation: Int): ByteArray {
        return try {
            // Orientation 0, an undecodable buffer or any exception returns the original bytes.
            if (orientation == 0) return bytes
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
            val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val out = ByteArrayOutputStream()
            // The result is a new JPEG at quality 90 built from the rotated pixels.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            // createBitmap can return the source bitmap itself, so the source is recycled only
            // when it is a different object.
            if (rotatedBitmap !== bitmap) bitmap.recycle()
            rotatedBitmap.recycle()
            out.toByteArray()
        } catch (e: Exception) {
            Log.e(TAG, "rotateJpeg", e)
            bytes
        }
    }

    // 选面积≤maxWidth*maxHeight、宽高比最接近 targetRatio 的尺寸（比例差在容差内时取面积大者）；都超限则取面积最小的
    private fun chooseOptimalSize(choices: Array<Size>?, maxWidth: Int, maxHeight: Int, targetRatio: Double = 16.0 / 9.0): Size {
        // No choices gives the cap itself, 1920x1440 for every caller here.
        if (choices.isNullOrEmpty()) return Size(maxWidth, maxHeight)
        val maxArea = maxWidth.toLong() * maxHeight
        var best: Size? = null
        var bestRatioDelta = Double.MAX_VALUE
        var bestArea = 0L
        val tolerance = 0.02
        for (s in choices) {
            val area = s.width.toLong() * s.height
            // Sizes over the area cap are skipped, and a zero height is skipped before the ratio
            // division.
            if (area > maxArea || s.height == 0) continue
            val ratio = s.width.toDouble() / s.height
            val delta = Math.abs(ratio - targetRatio)
            // Example with target 1.333: 1920x1080 (delta 0.444) is taken first, 1440x1080 (delta
            // 0) replaces it since 0 < 0.424, and 1280x960, also 4:3 but smaller, does not.
            if (delta < bestRatioDelta - tolerance || (delta <= bestRatioDelta + tolerance && area > bestArea)) {
                best = s
                bestRatioDelta = delta
                bestArea = area
            }
        }
        if (best != null) return best
        // Reached only when every size is over the cap or has zero height; the smallest area then
        // wins.
        var fallback = choices[0]
        var smallest = Long.MAX_VALUE
        for (s in choices) {
            val area = s.width.toLong() * s.height
            if (area < smallest) { smallest = area; fallback = s }
        }
        return fallback
    }

    private const val TAG = "ScanCamera"
}
