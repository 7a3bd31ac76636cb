// Stand-in for the RenderScript support library (not served; a renderer): the members that
// BlurTransformation calls, computed in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
