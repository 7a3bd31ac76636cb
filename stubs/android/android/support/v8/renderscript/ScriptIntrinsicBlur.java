// Stand-in for the RenderScript support library (not served; a renderer): the blur is a box blur
// of the given radius, run horizontally then vertically over each ARGB channel, in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = Math.max(1, Math.round(radius));
        int[] pass = new int[input.pixels.length];
        blur(input.pixels, pass, input.width, input.height, 1, input.width, r);
        blur(pass, output.pixels, input.height, input.width, input.width, 1, r);
    }

    /** Blurs each of the lines (first pixel at line * lineStep) along step, over count pixels. */
    private static void blur(int[] in, int[] out, int count, int lines, int step, int lineStep, int r) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < count; i++) {
                int from = Math.max(0, i - r), to = Math.min(count - 1, i + r), n = to - from + 1;
                int a = 0, red = 0, green = 0, blue = 0;
                for (int j = from; j <= to; j++) {
                    int p = in[base + j * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                }
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
    }
}
