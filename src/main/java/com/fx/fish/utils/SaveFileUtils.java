/*
 * Writes a Bitmap as a JPEG to external storage and adds it to the system gallery.
 * saveImageToGallery writes a quality-100 copy into a folder at the external storage root and
 * records that file in the static mPhotoFile. saveBmp2Gallery calls it first, writes a second
 * quality-90 copy under DCIM/Camera, inserts the bitmap into MediaStore, broadcasts a media scan
 * for the DCIM copy and shows a toast. mPhotoFile is shared by all callers and holds only the last
 * file saved.
 */
package com.fx.fish.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.fx.baselibrary.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveFileUtils {
    /**
     * Set by every saveImageToGallery call, including calls whose write failed.
     */
    private static File mPhotoFile;

    public static void setPhotoFile(File mPhotoFile) {
        SaveFileUtils.mPhotoFile = mPhotoFile;
    }

    public static File getPhotoFile() {
        return mPhotoFile;
    }

    /**
     * 保存照片数据到SDcard图库
     *
     * @param bmp      图片
     * @param fileName 文件名 不带后缀
     */
    public static void saveImageToGallery(Bitmap bmp, String fileName) {
        // 首先保存图片
        String file = "yingtan";
        File appDir = new File(Environment.getExternalStorageDirectory(), file);
        if (!appDir.exists()) {
            // mkdir creates only this last folder, and its result is not checked.
            appDir.mkdir();
        }
        fileName = fileName + ".jpg";
        File imgfile = new File(appDir, fileName);

        try {
            // Write errors are printed, not thrown, so the caller is not told about a failed save.
            FileOutputStream fos = new FileOutputStream(imgfile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is recorded even when the write above failed.
        setPhotoFile(imgfile);
    }


    //保存图片到系统图库
    public static void saveBmp2Gallery(Context context, Bitmap bmp, String filename) {
        saveImageToGallery(bmp, filename);
        // 其次把文件插入到系统图库
        String storePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        FileOutputStream out = null;
        File appDir = null;
        String fileName = null;
        try {
            appDir = new File(storePath, filename + ".jpg");

            fileName = appDir.toString();
            out = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.getStackTrace();

        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // insertImage stores its own copy of the bitmap in MediaStore, with the full DCIM path as
        // its title.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, fileName, null);
        //发送广播通知系统图库刷新数据
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan targets the DCIM copy written above, not the first copy.
        Uri uri = Uri.fromFile(appDir);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
        // The toast is shown whether or not the writes succeeded.
        ToastUtil.INSTANCE.show(context,"图片保存成功");
    }
}
