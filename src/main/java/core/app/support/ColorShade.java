package core.app.support;

import android.graphics.Color;

public class ColorShade {
    /**
     * Moves each channel toward black by factor. Example: 0.2 turns #FF7043 into #CC5936.
     */
    public static int darken(int color, double factor) {
        double keep = 1.0 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
