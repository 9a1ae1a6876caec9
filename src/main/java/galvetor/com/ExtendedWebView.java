/*
 * Gives canScrollHorizontally the name canScrollBy; both constructors pass straight to WebView,
 * the second being the one layout inflation uses.
 */
package galvetor.com;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a pager whether it can still scroll its page sideways.
 */
public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True when the page can still scroll horizontally in the direction of dx (negative: left). */
    public boolean canScrollBy(int dx) {
        return canScrollHorizontally(dx);
    }
}
