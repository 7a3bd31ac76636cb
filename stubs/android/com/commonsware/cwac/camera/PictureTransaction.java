// Stand-in for the CWAC camera library (not served; a device): only the members this app calls.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    public PictureTransaction(SimpleCameraHost host) {
    }
}
