// Stand-in for the CWAC camera library (not served; a device): only the members this app calls.
// saveImage writes the JPEG bytes to a new file in the pictures folder; getPhotoPath() names it.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleCameraHost {
    private final Context context;
    private File photoPath;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    public void saveImage(PictureTransaction xact, byte[] image) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        photoPath = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photoPath)) {
            out.write(image);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the picture", e);
        }
    }

    public File getPhotoPath() {
        return photoPath;
    }
}
