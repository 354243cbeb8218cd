package core.app.manager;

import android.content.Context;

import com.zambian.newspaper.combined.R;

public class MenuSettings {
    private final int menuMode;

    public MenuSettings(Context context) {
        menuMode = context.getResources().getInteger(R.integer.menu_mode);
    }

    /**
     * 1: search in the menu; 2: the app bar's search field as well.
     */
    public int getMenuMode() {
        return menuMode;
    }
}
