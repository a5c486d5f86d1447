package com.telletra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import com.dexterous.flutterlocalnotifications.ForegroundService
import javax.crypto.Cipher

/**
 * The overloads differ only in parameter types. The no-argument members have empty bodies.
 */
internal object AppUpdateInstallerExternalSyntheticApiModelOutline0 {
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
    fun m(id: String?, name: CharSequence?): NotificationChannelGroup = NotificationChannelGroup(id, name)
    fun m() {}
    fun m(context: Context): BiometricPrompt.Builder = BiometricPrompt.Builder(context)
    fun m(cipher: Cipher): BiometricPrompt.CryptoObject = BiometricPrompt.CryptoObject(cipher)
    fun `m$1`() {}
    fun m(
        service: ForegroundService,
        id: Int,
        notification: Notification,
        type: Int,
    ) = service.startForeground(id, notification, type)
    fun `m$2`() {}
}
