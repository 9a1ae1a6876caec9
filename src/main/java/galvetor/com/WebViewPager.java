/*
 * A ViewPager that lets ExtendedWebView pages decide whether a horizontal drag is theirs: for such
 * a view, its canScrollBy with the negated delta answers instead of the pager's own check.
 */
package galvetor.com;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
    public WebViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        // Allow webviews to override pager's swipe ability during horizontal scroll
        if (v instanceof ExtendedWebView)
            return ((ExtendedWebView) v).canScrollBy(-dx);
        else
            return super.canScroll(v, checkV, dx, x, y);
    }
}
