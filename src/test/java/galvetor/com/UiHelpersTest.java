/*
 * Tests three UI helpers: menu tinting, TintedImageTarget drawing into image views, and
 * WebViewPager handing a swipe to a web view. A fresh activity is built for each test instance.
 * RED is compared by equality against the filters the helpers create. drawable() supplies a
 * GlideDrawable stub that only remembers its color filter.
 */
package galvetor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The assertions rely on PorterDuffColorFilter comparing equal by color and mode.
     */
    private static final PorterDuffColorFilter RED = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

    @Test
    public void menuItemsAndOneSubmenuLevelAreTinted() {
        activity.setTheme(R.style.AppTheme);
        Toolbar toolbar = new Toolbar(activity);
        activity.setContentView(toolbar);
        Menu menu = toolbar.getMenu();
        menu.add("plain").setIcon(new ColorDrawable(Color.BLUE));
        menu.add("no icon");
        SubMenu sub = menu.addSubMenu("more");
        sub.add("inner").setIcon(new ColorDrawable(Color.BLUE));
        sub.addSubMenu("deeper").add("deepest").setIcon(new ColorDrawable(Color.BLUE));
        // Idling the main looper runs any work the tinter posted before the icons are checked.
        MenuTinter.tintMenuItems(toolbar, Color.RED);
        ShadowLooper.idleMainLooper();
        // The top level and one submenu level get the filter, and the item without an icon stays
        // without one. The third level is left untinted.
        assertEquals(RED, menu.getItem(0).getIcon().getColorFilter());
        assertNull(menu.getItem(1).getIcon());
        assertEquals(RED, sub.getItem(0).getIcon().getColorFilter());
        assertNull(sub.getItem(1).getSubMenu().getItem(0).getIcon().getColorFilter());
    }

    @Test
    public void theTargetTintsThroughTheViewOnlyWithATintOrItsFlag() {
        ColorStateList green = ColorStateList.valueOf(Color.GREEN);
        // For each flag, the target is built once with no flags and once with only that flag, and
        // then the callback paired with that flag runs. The view keeps its green tint list only
        // when the flag is absent.
        int[] flags = {128, 4, 131072};
        for (int flag : flags) {
            for (int set : new int[] {0, flag}) {
                TintableImageView view = new TintableImageView(activity);
                view.setTint(green, PorterDuff.Mode.SRC_IN);
                TintedImageTarget target = new TintedImageTarget(view, null, null, null, set);
                if (flag == 128) target.onLoadStarted(new ColorDrawable(Color.BLUE));
                if (flag == 4) target.onResourceReady(new GlideBitmapDrawable(activity.getResources(), Bitmap.createBitmap(10, 30, Bitmap.Config.ARGB_8888)), null);
                if (flag == 131072) target.onLoadFailed(null, new ColorDrawable(Color.BLUE));
                assertEquals("flag " + flag + " set " + set, set == 0 ? green : null, ImageViewCompat.getImageTintList(view));
            }
        }
    }

    @Test
    public void aPlainImageViewGetsAFilterOnTheDrawableAndNearSquaresAreSquared() {
        ImageView view = new ImageView(activity);
        view.layout(0, 0, 100, 100);
        // A plain ImageView has no tint of its own, so the red tint is expected as a color filter
        // on the drawable.
        TintedImageTarget target = new TintedImageTarget(view, ColorStateList.valueOf(Color.RED), null, null, 0);
        ColorDrawable placeholder = new ColorDrawable(Color.BLUE);
        placeholder.setColorFilter(RED);
        target.onLoadStarted(placeholder);
        // The placeholder's existing filter is cleared, not replaced.
        assertNull(placeholder.getColorFilter());

        // 100 by 104 is wrapped in a SquaringDrawable, with the filter on the inner drawable; 100
        // by 120 is shown as it is, with the filter on the view's drawable.
        GlideDrawable nearSquare = drawable(100, 104);
        target.onResourceReady(nearSquare, null);
        assertTrue(view.getDrawable() instanceof SquaringDrawable);
        assertEquals(RED, nearSquare.getColorFilter());
        target.onResourceReady(drawable(100, 120), null);
        assertFalse(view.getDrawable() instanceof SquaringDrawable);
        assertEquals(RED, view.getDrawable().getColorFilter());
    }

    /** A still picture of the given size that keeps the filter it is given. */
    private static GlideDrawable drawable(final int width, final int height) {
        // Only the filter is kept, so getColorFilter shows what the target set.
        return new GlideDrawable() {
            private ColorFilter filter;

            @Override public int getIntrinsicWidth() { return width; }
            @Override public int getIntrinsicHeight() { return height; }
            @Override public boolean isAnimated() { return false; }
            @Override public void setLoopCount(int loopCount) { }
            @Override public void start() { }
            @Override public void stop() { }
            @Override public boolean isRunning() { return false; }
            @Override public void draw(Canvas canvas) { }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter colorFilter) { filter = colorFilter; }
            @Override public ColorFilter getColorFilter() { return filter; }
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    @Test
    public void thePagerLeavesASwipeToAWebViewThatCanStillScroll() {
        // A range of 2000, an extent of 500 and an offset of 0 put the page at its left edge, with
        // 1500 pixels still to scroll right.
        ExtendedWebView web = new ExtendedWebView(activity) {
            @Override
            protected int computeHorizontalScrollRange() {
                return 2000;
            }

            @Override
            protected int computeHorizontalScrollExtent() {
                return 500;
            }

            @Override
            protected int computeHorizontalScrollOffset() {
                return 0;
            }
        };
        WebViewPager pager = new WebViewPager(activity, null);
        // at the page's left edge: a swipe towards its right part stays with the page
        assertTrue(pager.canScroll(web, false, -20, 10, 10));
        // The opposite swipe would need the page to scroll left past offset 0, so the pager takes
        // it.
        assertFalse(pager.canScroll(web, false, 20, 10, 10));
    }
}
