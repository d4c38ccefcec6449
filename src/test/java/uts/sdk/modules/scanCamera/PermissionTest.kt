/*
 * Checks the two permission queries against Robolectric's record of granted permissions. Each test
 * builds an Activity, hands it to UTSAndroid, calls a query with a callback that collects its
 * arguments, then changes grants on the shadow application and asks again. tearDown clears the
 * shared Activity so that no test's Activity reaches the next one.
 */
package uts.sdk.modules.scanCamera

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * Returns every argument the callback received before call returned. The assertions compare
     * the whole list, so a second invocation or an extra argument fails a test as surely as a
     * wrong value does.
     */
    private fun answer(call: (UTSCallback) -> Unit): List<Any?> {
        val answers = mutableListOf<Any?>()
        call(object : UTSCallback() {
            override fun invoke(vararg args: Any?) { answers.addAll(args) }
        })
        return answers
    }

    /**
     * Registers the new Activity with UTSAndroid, because the queries take the Activity from
     * there.
     */
    private fun activity(): Activity =
        Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.setUniActivity(it) }

    @After
    fun tearDown() = UTSAndroid.setUniActivity(null)

    @Test
    fun cameraAnswersWhetherCameraIsGranted() {
        val activity = activity()
        assertEquals(listOf(false), answer(::checkCameraPermissionByJs))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(true), answer(::checkCameraPermissionByJs))
    }

    @Test
    fun albumAnswersTrueWithEitherImagesOrStorage() {
        val app = shadowOf(activity().application)
        assertEquals(listOf(false), answer(::checkAlbumPermissionByJs))
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(listOf(true), answer(::checkAlbumPermissionByJs))
        // Images is denied before storage is granted, so the next true answer can come from
        // storage alone.
        app.denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(listOf(true), answer(::checkAlbumPermissionByJs))
    }

    @Test
    fun bothAnswerFalseWithNoActivity() {
        // The grants go to a fresh application, but no Activity is handed to UTSAndroid, so both
        // queries must answer false despite them.
        shadowOf(Robolectric.buildActivity(Activity::class.java).setup().get().application)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(listOf(false), answer(::checkCameraPermissionByJs))
        assertEquals(listOf(false), answer(::checkAlbumPermissionByJs))
    }
}
