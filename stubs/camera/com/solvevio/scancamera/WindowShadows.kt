// Stand-in for the window system's part of a SurfaceView: a holder that keeps the buffer size the
// code asks for and hands the registered callbacks a real Surface of that size.
// Compiled with the tests and the example only.
package com.solvevio.scancamera

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

class WindowSurfaceHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    var width = 0
        private set
    var height = 0
        private set

    override fun setFixedSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    override fun getSurface(): Surface = windowSurface

    // One surface for the window at a time, released when the window takes it away.
    companion object {
        private var windowSurface = Surface(SurfaceTexture(0))
    }

    /** The window hides the view, as when the app goes to the background: its surface goes. */
    fun destroy() {
        callbacks.toList().forEach { it.surfaceDestroyed(this) }
        windowSurface.release()
        windowSurface = Surface(SurfaceTexture(0))
    }

    fun create() {
        callbacks.toList().forEach {
            it.surfaceCreated(this)
            it.surfaceChanged(this, PixelFormat.OPAQUE, width, height)
        }
    }
}

@Implements(SurfaceView::class)
open class ShadowWindowSurfaceView : ShadowSurfaceView() {
    private val holder = WindowSurfaceHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    override fun getFakeSurfaceHolder(): WindowSurfaceHolder = holder

    companion object {
        /** Gives every SurfaceView under [root] its surface, as the window system does once it is shown. */
        fun createSurfaces(root: View) {
            if (root is SurfaceView) Shadow.extract<ShadowWindowSurfaceView>(root).holder.create()
            if (root is ViewGroup) for (i in 0 until root.childCount) createSurfaces(root.getChildAt(i))
        }
    }
}
