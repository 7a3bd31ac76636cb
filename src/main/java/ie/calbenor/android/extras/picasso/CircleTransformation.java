/*
 * Crops a bitmap to its centred square and paints that square as an anti-aliased circle onto a
 * new, transparent ARGB_8888 bitmap. It is used as a Picasso transformation with a fixed cache
 * key.
 */
package ie.calbenor.android.extras.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    @Override public Bitmap transform(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // This centres the crop: a 300x200 bitmap gives size 200, with the square starting at
        // x=50, y=0.
        Bitmap squared = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        // createBitmap may return the source itself when the crop covers all of it, and recycling
        // it here would then destroy the square still to be drawn.
        if (squared != bitmap) {
            bitmap.recycle();
        }
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);
        squared.recycle();
        return circle;
    }

    @Override public String key() {
        return "circle()";
    }
}
