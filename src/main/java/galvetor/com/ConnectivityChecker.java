/*
 * Answers the network question from a static context that init sets once, asking the system
 * connectivity service again on every call.
 */
package galvetor.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The app hands it its application context
 * once, when AudioCacheService starts; without one it reports no network.
 */
public final class ConnectivityChecker {
    private static Context context;

    static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isConnected() {
        // Before init has run there is no context to ask, so the answer is no network.
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
