/*
 * Stateless image and dialog helpers. They start the system crop activity, turn streams and files
 * into bytes or Base64 and back into a Bitmap, and shrink a JPEG on disk in place by size or by
 * quality. They also compress a Bitmap to PNG bytes, show a two-button alert and build a
 * time-based transaction tag.
 */
package com.fx.fish.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.Gravity
import android.view.View

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.utils.crop.Crop

import kotlinx.android.synthetic.main.simple_dialog_layout.view.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.text.Charsets

object Utils {
    /**
     * The result returns to the fragment's onActivityResult under Crop.REQUEST_CROP. With
     * return-data false, the cropped JPEG is written to cropUri rather than carried in the intent.
     */
    fun cropPic(fragment : Fragment, aspectX: Int, aspectY: Int, outputX: Int, outputY: Int, uri: Uri, cropUri: Uri) {
        //调用系统中自带的图片剪裁
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        //开启剪裁
        intent.putExtra("crop", "true")
        //宽高比
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        //剪裁图片的宽高
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", false)
        fragment.startActivityForResult(intent, Crop.REQUEST_CROP)
    }

    @Throws(IOException::class)
    fun toByteArray(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        // Copies up to 4096 bytes per read until read returns -1. A 10000-byte stream goes in
        // chunks of 4096, 4096 and 1808.
        var n = input.read(buffer)
        while (n != -1) {
            output.write(buffer, 0, n)
            n = input.read(buffer)
        }
        return output.toByteArray()
    }

    fun imgBase64(imgFile: File): String {
        // A missing file yields an empty string. An existing file is read fully into memory, and
        // use closes the stream.
        if (imgFile.exists()) {
            val data = FileInputStream(imgFile).use { input -> toByteArray(input) }
            // Base64.DEFAULT inserts line breaks, and the text is about four thirds the byte
            // count.
            return String(Base64.encode(data, Base64.DEFAULT), Charsets.UTF_8)
        }
        return ""
    }


    //大小压缩
    fun sizeCompress(path: String) {
        val file = File(path)
        val bmp: Bitmap = FileInputStream(path).use { BitmapFactory.decodeStream(it) }
        //方法一压缩大小
        //第一个参数是要压缩到的宽度
        //第二个参数是要压缩到的高度
        val bitmap = Bitmap.createBitmap(bmp.width / 4, bmp.height / 4, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Drawing the full source, given by the null source rect, into the smaller rect scales it
        // down.
        canvas.drawBitmap(bmp, null, Rect(0, 0, bmp.width / 4, bmp.height / 4), null)

        val outByteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outByteArrayOutputStream)

        try {
            //压缩到指定文件
            val outputStream = FileOutputStream(file)
            outputStream.write(outByteArrayOutputStream.toByteArray())
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //质量压缩
    fun qualityCompress(path: String) {
        val file = File(path)
        val bitmap = BitmapFactory.decodeStream(FileInputStream(path))
        val outByteArrayOutputStream = ByteArrayOutputStream()
        // Re-encodes at JPEG quality 50 with the same pixel size, then writes back over the source
        // file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outByteArrayOutputStream)
        try {
            //压缩到指定文件
            val outputStream = FileOutputStream(file)
            outputStream.write(outByteArrayOutputStream.toByteArray())
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun stringtoBitmap(imgBase64: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {

            val bitmapArray = Base64.decode(imgBase64, Base64.DEFAULT)
            // Invalid Base64 throws and is caught, giving null. decodeByteArray also gives null
            // for bytes that are not an image.
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

  /**
   * Shows the dialog at once, and title fills the message view. closeable makes both buttons
   * dismiss the dialog and allows back-press and outside-touch cancel. With closeable false, a
   * click only runs the listener and the dialog stays open.
   */
  fun showAlert(context: Context, title: String?=null, confirmListener: (() -> Unit)?=null, cancelListener: (() -> Unit)?=null, confirmText: String?=null, cancelText: String?=null, closeable: Boolean=true, showCancel: Boolean=true) {

        val dialog = SimpleDialog(context, Gravity.CENTER)
        val content = View.inflate(context, R.layout.simple_dialog_layout, null)

        content.minimumWidth = DensityUtil.dip2px(250f)

        title?.let {
            content.message.text = it
        }

        content.positive.setOnClickListener {
            if (closeable) {
                dialog.dismiss()
            }
            confirmListener?.invoke()
        }

        content.cancel.setOnClickListener {
            if (closeable) {
                dialog.dismiss()
            }
            cancelListener?.invoke()
        }

        confirmText?.apply {
            content.positive.text = this
        }

        cancelText?.apply {
            content.cancel.text = this
        }

        if (!showCancel) {
            content.divider.visibility = View.GONE
            content.cancel.visibility = View.GONE
            // With the cancel button and divider hidden, the confirm button gets a different
            // background drawable.
            content.positive.setBackgroundResource(R.drawable.cart_dialog_bottom)
        }

        dialog.setCanceledOnTouchOutside(closeable)
        dialog.setCancelable(closeable)
        dialog.setContentView(content)
        dialog.show()
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless and ignores the quality of 100. Recycling afterwards is fine because the
        // bytes are already in output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }

        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun buildTransaction(type: String?): String {
        // Appends the current millis to type: "img" at 12345 ms gives "img12345", and a null type
        // gives just "12345".
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }
}
