/*
 * Sets up each screen in onCreate in a fixed order: the subclass's layout, then its toolbar as the
 * action bar when enabled, then the Up arrow when a parent is reachable, then an analytics "Screen
 * Opened" event named by the subclass's type and title. The subclass answers the abstract
 * questions. Up in onOptionsItemSelected goes to the first parent class name that ParentChecker
 * accepts.
 */
package galvetor.com;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, and Up opens the parent
 * screen that the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may go to, first found first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called when ads that were held back may load; the screens load theirs here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since findViewById searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar, so with a toolbar this is the toolbar's action bar;
        // without one it may be null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Screen Opened", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Names are tried in array order and only the first accepted one is started; an empty
            // array, or none accepted, falls through to super.
            for (String name : getParentClassNamesArray()) {
                if (ParentChecker.isActivity(this, name)) {
                    Intent up = new Intent().setClassName(this, name);
                    // CLEAR_TOP returns to an existing instance of the parent and closes the
                    // screens above it, rather than stacking a new one.
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(up);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
