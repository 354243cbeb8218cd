/*
 * Recolours a menu item's icon in place and puts the tinted drawable back on the item.
 */
package core.app.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTint {
    /**
     * Tints the item's current icon with the colour resource colorRes.
     */
    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        // An item without an icon is left as it is.
        if (icon == null)
            return;

        // mutate gives this icon its own state, so the tint does not reach other drawables loaded
        // from the same resource.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        // The wrapped drawable may be a new object, so it has to be set back on the item.
        item.setIcon(icon);
    }
}
