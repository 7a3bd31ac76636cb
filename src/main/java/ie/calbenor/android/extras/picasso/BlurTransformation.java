/*
 * Blurs a bitmap as a Picasso transformation. RenderScript's intrinsic blur reads the source
 * bitmap and writes into a mutable ARGB_8888 copy, and the source is then recycled. key() puts the
 * radius into Picasso's cache key, so the same image blurred with different radii is cached
 * separately.
 */
package ie.calbenor.android.extras.picasso;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {

    private RenderScript rs;
    private float radius;

    public BlurTransformation(RenderScript rs, float radius) {
        this.rs = rs;
        this.radius = radius;
    }

    @Override public Bitmap transform(Bitmap bitmap) {
        // The copy is the blur's output. It must be mutable so that copyTo can write pixels back
        // into it, and ARGB_8888 gives the four bytes per pixel that the U8_4 element describes.
        Bitmap blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createFromBitmap(rs, blurred);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(blurred);
        // Picasso expects the input to be recycled when a different bitmap is returned.
        bitmap.recycle();
        return blurred;
    }

    @Override public String key() {
        return "blur(" + radius + ")";
    }
}
