package galvetor.com;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager that lets embedded web views keep horizontal swipes they can still scroll.
 */
public class WebViewPager extends ViewPager
{
    public WebViewPager(Context context, AttributeSet att)
    {
        super(context, att);
    }

    @Override
    public final boolean canScroll(View v, boolean bln, int i, int i1, int i2)
    {
        // Allow webviews to override pager's swipe ability during horizontal scroll
        if (v instanceof ExtendedWebView)
            return ((ExtendedWebView) v).canScrollBy(-i);
        else
            return super.canScroll(v, bln, i, i1, i2);
    }
}
