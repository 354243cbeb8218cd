/*
 * Reads the dark-theme flag and two colour strings from resources once, in the constructor, and
 * hands them out unchanged after that, so a later change of configuration is not seen by an
 * existing instance.
 */
package core.app.manager;

import android.content.Context;

import com.zambian.newspaper.combined.R;

/**
 * The theme settings from res/values (values-night for the dark theme).
 */
public class ThemeManager {
    /**
     * Colours are kept as the resource strings, not parsed ints.
     */
    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final boolean darkTheme;
    /**
     * getThemeColors returns this one instance each time, so a field a caller sets on it is seen
     * by every later caller.
     */
    private final ThemeColors themeColors = new ThemeColors();

    public ThemeManager(Context context) {
        darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
        themeColors.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
        themeColors.FloatActionButtonBgColor = context.getString(R.string.float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }
}
