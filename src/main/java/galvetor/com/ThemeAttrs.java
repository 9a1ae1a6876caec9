/*
 * resolveColor looks one attribute up in the context's theme and returns it as an ARGB int.
 */
package galvetor.com;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values of the current theme's attributes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour the theme gives the attribute, or black when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            // 0xFF000000 is opaque black, the fallback; the finally recycles the TypedArray even
            // if getColor throws.
            return values.getColor(0, 0xFF000000);
        } finally {
            values.recycle();
        }
    }
}
