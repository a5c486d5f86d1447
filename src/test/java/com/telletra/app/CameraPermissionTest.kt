/*
 * Drives the camera permission channel through one full cycle. The steps are a check before
 * asking, a request that blocks a second concurrent request, a denial after which the app reports
 * a permanent denial, a later grant, and opening the app's settings page.
 */
package com.telletra.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraPermissionTest {
    private val channel = "com.telletra.app/camera_permission"

    @Test
    fun cameraPermissionIsAskedOneAtATimeAndRemembersAPermanentDenial() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        // Before any request, the permission reads denied.
        assertEquals("denied", dart.call(channel, "checkCameraPermission").value)

        // send does not wait, so this request stays open while a second one is tried.
        val first = dart.send(channel, "requestCameraPermission")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // A second request made while the first is open fails at once with request_in_progress.
        assertEquals("request_in_progress", dart.call(channel, "requestCameraPermission").errorCode)

        // After this denial, both the waiting reply and a fresh check report permanentlyDenied.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("permanentlyDenied", first.value)
        assertEquals("permanentlyDenied", dart.call(channel, "checkCameraPermission").value)

        val second = dart.send(channel, "requestCameraPermission")
        // The grant is set on the shadow before the result is answered, so the permission is held
        // when the app reads it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals("granted", second.value)

        assertEquals(true, dart.call(channel, "openAppSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is opened for the app's own package.
        assertEquals(Uri.parse("package:com.telletra.app"), settings.data)
    }
}
