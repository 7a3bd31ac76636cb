/*
 * Callback for receiving the file of a captured image.
 */
package ie.calbenor.merrionfleet.fragments;

import java.io.File;

public interface ImageCaptureListener {
    public void imageCaptured(File file);
}
