/*
 * Decodes the picked image and encodes it again, so only its pixels go on: no EXIF, no location.
 */
package com.zenveria.cobroflow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

fun loadBitmap(ctx: Context, uri: Uri): Bitmap {
    val picked = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Cannot read $uri")
    val bytes = ByteArrayOutputStream().also { picked.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
