package galvetor.com;

import android.util.Log;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: it only logs each event.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
