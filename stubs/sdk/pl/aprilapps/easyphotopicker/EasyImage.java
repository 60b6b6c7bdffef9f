// Replacement for EasyImage (served by no registry), written from the app's callers: asks the system for an image
// (ACTION_GET_CONTENT) and hands the picked picture to the caller as a file.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    public enum ImageSource { GALLERY }

    private static final int REQUEST_PICK = 0x3479;
    private static int type; // the caller's type, given back with the result

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        EasyImage.type = type;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQUEST_PICK);
    }

    /** Handles only the chooser's result: the picked content is copied into a file of the cache. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST_PICK) return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return; // no pick
        Uri uri = data.getData();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            File dir = new File(activity.getCacheDir(), "EasyImage");
            dir.mkdirs();
            File file = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            callback.onImagePicked(file, ImageSource.GALLERY, type);
        } catch (IOException | SecurityException e) {
            callback.onImagePickerError(e, ImageSource.GALLERY, type);
        }
    }
}
