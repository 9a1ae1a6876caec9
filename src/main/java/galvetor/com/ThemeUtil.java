/*
 * Resolves the colorPrimary attribute of the context's theme through ThemeAttrs, giving black when
 * the theme sets none.
 */
package galvetor.com;

import android.content.Context;

/**
 * The screen's theme colour.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The theme's primary colour. */
    public static int getColorTheme(Context context) {
        return ThemeAttrs.resolveColor(context, R.attr.colorPrimary);
    }
}
