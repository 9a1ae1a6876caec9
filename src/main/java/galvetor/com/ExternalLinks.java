/*
 * Both methods build an ACTION_VIEW intent for the parsed URL and start it with
 * FLAG_ACTIVITY_NEW_TASK; they differ only in how the handling app is chosen.
 */
package galvetor.com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app; each throws ActivityNotFoundException when nothing can open it.
 */
public final class ExternalLinks {
    private ExternalLinks() {
    }

    /** Any app that views the link. */
    public static void openExternal(Context context, String url) throws ActivityNotFoundException {
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A web browser only. */
    public static void openInBrowser(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The selector makes the system resolve the launch as a browser app, while the chosen
        // browser still receives the URL to view.
        intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        context.startActivity(intent);
    }
}
