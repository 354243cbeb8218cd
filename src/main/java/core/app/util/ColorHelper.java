package core.app.util;

import android.graphics.Color;

public class ColorHelper {
    /**
     * White for a dark background, black for a light one, by the colour's perceived brightness.
     */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        double brightness = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return brightness < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
