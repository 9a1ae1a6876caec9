/*
 * Lets callers tint an ImageView's picture with a state-dependent colour list and a blend mode,
 * set through the support library's ImageViewCompat so older platform levels get the tint too.
 */
package galvetor.com;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is tinted by a colour list that follows the view's state.
 */
public class TintableImageView extends ImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A null tint shows the picture in its own colours. */
    public void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        // List and mode are set together; the mode decides how the tint colour combines with the
        // picture's pixels.
        ImageViewCompat.setImageTintList(this, tint);
        ImageViewCompat.setImageTintMode(this, mode);
    }
}
