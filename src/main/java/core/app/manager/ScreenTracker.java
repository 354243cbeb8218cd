/*
 * Holds which screen is current; setCurrentScreen writes the public field that readers check.
 */
package core.app.manager;

import core.app.config.AppEnums;

public class ScreenTracker {
    public AppEnums.ScreenType currentScreen;

    public void setCurrentScreen(AppEnums.ScreenType screen) {
        currentScreen = screen;
    }
}
