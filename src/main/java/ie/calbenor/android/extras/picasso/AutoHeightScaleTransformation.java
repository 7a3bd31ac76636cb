/*
 * Picasso transformation that scales a bitmap to a fixed width with a height that keeps the aspect
 * ratio, and recycles the source bitmap whenever a new one is created.
 */
package ie.calbenor.android.extras.picasso;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class AutoHeightScaleTransformation implements Transformation {

    private int width;

    public AutoHeightScaleTransformation(int width) {
        this.width = width;
    }

    @Override public Bitmap transform(Bitmap bitmap) {
        // Integer division truncates the height. For example, width 300 applied to a 1000x500
        // bitmap gives 300*500/1000 = 150.
        int heigth = (width * bitmap.getHeight()) / bitmap.getWidth();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,width,heigth,false);
        if (bitmap != scaledBitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    @Override public String key() {
        return "autoHeightScale(" + width + ")";
    }
}
