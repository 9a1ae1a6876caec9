/*
 * Pairs a view with the URL it asked for: the caller tags the view with that URL, and onLoaded
 * compares the tag before drawing.
 */
package galvetor.com;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Where a loaded image goes: the view shows it only while its tag still names the image's URL,
 * so a recycled row never shows another row's picture.
 */
public class ImageTarget {
    private final ImageView view;
    private final String url;

    public ImageTarget(ImageView view, String url) {
        this.view = view;
        this.url = url;
    }

    /** Runs on the main thread. */
    void onLoaded(Bitmap bitmap) {
        if (bitmap != null && url.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
            // Clearing the tag makes any later delivery for the same URL be ignored.
            view.setTag(null);
        }
    }
}
