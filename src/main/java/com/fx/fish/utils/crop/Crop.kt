/*
 * Gets a picture for a fragment and crops it. pickImage asks the system for an image (the fragment's onActivityResult gets it
 * with the request code given, the picture's Uri in data.data). of(source, destination).asSquare().start(context, fragment)
 * cuts the middle square of the source (no crop screen: the whole picture's middle), writes it to the destination as JPEG and
 * reports to the fragment's onActivityResult with REQUEST_CROP (6709), RESULT_OK and the destination in EXTRA_OUTPUT, or
 * RESULT_CANCELED when the source can't be read. genTmpImagePath is one fixed file for a picture on its way to the server.
 */
package com.fx.fish.utils.crop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class Crop private constructor(private val source: Uri, private val destination: Uri?) {
    private var square = false

    fun asSquare() = apply { square = true }

    /** The circle is only the shape of a crop frame: the picture written stays square. */
    fun asCircle() = this

    fun start(context: Context?, fragment: Fragment) {
        val ok = try {
            crop(context ?: fragment.activity!!)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        fragment.onActivityResult(REQUEST_CROP, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination))
    }

    private fun crop(context: Context) {
        val input = if (source.scheme == "file") FileInputStream(source.path) else context.contentResolver.openInputStream(source)
        val bitmap = input.use { BitmapFactory.decodeStream(it) } ?: throw IOException("no picture in $source")
        val side = Math.min(bitmap.width, bitmap.height)
        val out = if (square) Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side) else bitmap
        val output = if (destination!!.scheme == "file") FileOutputStream(destination.path) else context.contentResolver.openOutputStream(destination)
        output.use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    companion object {
        const val REQUEST_PICK = 9162
        const val REQUEST_CROP = 6709

        fun of(source: Uri, destination: Uri?) = Crop(source, destination)

        fun pickImage(fragment: Fragment, requestCode: Int) =
                fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode)

        fun genTmpImagePath(): String = File(System.getProperty("java.io.tmpdir"), "crop_tmp.jpg").path
    }
}
