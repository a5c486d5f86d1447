/*
 * Builds the intents the forum image picker starts, all asking for any image type with multiple
 * selection allowed. The first targets one gallery package so it can be resolved, the second pins
 * that same intent to one chosen component, and the third is the system picker to use instead.
 * Adding CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
 */
package com.telletra.app

import android.content.ComponentName
import android.content.Intent

/**
 * Each intent asks for images and lets several be chosen.
 */
internal object ForumImagePickerIntents {
    private const val VENDOR_GALLERY_PACKAGE = "com.android.gallery3d"
    private const val IMAGE_TYPE = "image/*"

    /**
     * The vendor gallery's pick intent, only resolved to learn which component would take it.
     */
    fun primary(): Intent = Intent(Intent.ACTION_PICK)
        .setType(IMAGE_TYPE)
        .setPackage(VENDOR_GALLERY_PACKAGE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    /**
     * The same pick intent made explicit for a vetted component.
     */
    fun primary(component: ComponentName): Intent = primary().setComponent(component)

    /**
     * The system's generic image picker.
     */
    fun fallback(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType(IMAGE_TYPE)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
}
