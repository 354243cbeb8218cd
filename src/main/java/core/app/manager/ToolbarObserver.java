package core.app.manager;

/**
 * Hears each time the main toolbar is hidden or shown by scrolling.
 */
public class ToolbarObserver {
    public boolean toolbarShown = true;

    public void onToolbarHidden() {
        toolbarShown = false;
    }

    public void onToolbarShown() {
        toolbarShown = true;
    }
}
