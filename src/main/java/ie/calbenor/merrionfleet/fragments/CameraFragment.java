/*
 * Shows a live camera preview in a SurfaceView and takes a picture on request. The camera is
 * opened when the surface is created, its parameters are adjusted by the host, and it is attached
 * to the surface. It is stopped and released when the surface is destroyed, so it is held only
 * while the preview exists. setHost must be called before the surface appears, because
 * surfaceCreated and takePicture both use the host. takePicture needs a live surface, since camera
 * is null outside that window.
 */
package ie.calbenor.merrionfleet.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.IOException;

import roboguice.util.Ln;

/**
 * Camera preview. takePicture() hands the JPEG to the host's saveImage.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private SimpleCameraHost host;
    private Camera camera;

    public void setHost(SimpleCameraHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();
        camera.setParameters(host.adjustPreviewParameters(camera.getParameters()));
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // If attaching the display fails, the error is logged and the preview is started
            // anyway.
            Ln.e(e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
        camera.release();
        // Cleared so that a released camera is not reused.
        camera = null;
    }

    public void takePicture() {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The JPEG bytes from the callback are handed to the host together with a fresh
                // PictureTransaction built on that same host.
                host.saveImage(new PictureTransaction(host), data);
            }
        });
    }
}
