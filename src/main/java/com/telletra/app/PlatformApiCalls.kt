/*
 * Gathers thin wrappers for creating notification channels and groups, building biometric prompts
 * around a cipher, and starting a foreground service. Each wrapper only forwards its arguments to
 * the platform constructor or call and returns that result.
 */
package com.telletra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import com.dexterous.flutterlocalnotifications.ForegroundService
import javax.crypto.Cipher

/**
 * Each member wraps one platform constructor or call. The no-argument members have empty bodies.
 */
internal object PlatformApiCalls {
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)
    /**
     * Both the id and the name may be null, and they are passed on unchanged.
     */
    fun notificationChannelGroup(id: String?, name: CharSequence?): NotificationChannelGroup = NotificationChannelGroup(id, name)
    fun m() {}
    fun biometricPromptBuilder(context: Context): BiometricPrompt.Builder = BiometricPrompt.Builder(context)
    fun cryptoObject(cipher: Cipher): BiometricPrompt.CryptoObject = BiometricPrompt.CryptoObject(cipher)
    fun `m$1`() {}
    /**
     * Uses the startForeground overload that takes a foreground service type, and that type has to
     * match one declared for the service.
     */
    fun startForeground(
        service: ForegroundService,
        id: Int,
        notification: Notification,
        type: Int,
    ) = service.startForeground(id, notification, type)
    fun `m$2`() {}
}
