/*
 * One static helper recolours a menu item's icon, replacing the artwork's own colours.
 */
package galvetor.com;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * Tints a menu item's icon.
 */
public final class MenuItemTints {
    private MenuItemTints() {
    }

    /** An item without an icon is left alone. */
    public static void tint(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so the filter does not tint other users of the
            // same drawable.
            icon = icon.mutate();
            // SRC_IN keeps the icon's shape from its alpha and fills it entirely with the given
            // colour.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
