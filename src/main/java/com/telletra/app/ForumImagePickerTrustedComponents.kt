/*
 * Accepts exactly one fixed gallery activity, and only when the manufacturer matches one fixed
 * name ignoring case; every other component is rejected.
 */
package com.telletra.app

import android.content.ComponentName

internal object ForumImagePickerTrustedComponents {
    private val huaweiGallery = ComponentName(
        "com.android.gallery3d",
        "com.huawei.gallery.app.materialselect.ThirdSelectSlotAlbumActivity",
    )

    fun accepts(manufacturer: String, component: ComponentName): Boolean =
        manufacturer.equals("huawei", ignoreCase = true) && component == huaweiGallery
}
