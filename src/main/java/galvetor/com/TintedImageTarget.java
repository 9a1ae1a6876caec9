/*
 * Extends Glide's drawable target so that each drawable it shows gets its own tint: the
 * placeholder, the loaded image and the error drawable. It also keeps the last loaded drawable so
 * that it can be restarted and stopped with the lifecycle. Each load callback applies the tint
 * first and then hands the drawable to the parent Glide callback.
 */
package galvetor.com;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SquaringDrawable;

/**
 * Image target that tints the placeholder, loaded and error drawables. When the view is a
 * TintableImageView the tint goes through it; otherwise a colour filter is set on the drawable
 * itself.
 */
public class TintedImageTarget extends GlideDrawableImageViewTarget {
	private final ColorStateList resourceTint;
	private final ColorStateList placeholderTint;
	private final ColorStateList errorTint;
	/**
	 * Bit set read by hasFlag. For a TintableImageView, bits 128, 4 and 131072 make setTint run
	 * for the placeholder, loaded and error cases even when that case's tint is null.
	 */
	private final int tintFlags;
	/**
	 * Passed to setLoopCount for each loaded drawable. It stays -1, the value Glide's
	 * GlideDrawable uses for looping forever.
	 */
	private int loopCount = -1;
	private GlideDrawable currentDrawable;

	public TintedImageTarget(ImageView view, ColorStateList resource, ColorStateList placeholder, ColorStateList error, int flags){
		super(view);
		resourceTint = resource;
		placeholderTint = placeholder;
		errorTint = error;
		tintFlags = flags;
	}

	private boolean hasFlag(int flag){
		return (flag & tintFlags) != 0;
	}

	@Override
	public final void onLoadStarted(Drawable placeholder){
		if (placeholder != null){
			if (view instanceof TintableImageView){
				// With flag 128 set, setTint is called with null when placeholderTint is null.
				if (placeholderTint != null || hasFlag(128)){
					((TintableImageView)view).setTint(placeholderTint, PorterDuff.Mode.SRC_IN);
				}
			} else {
				if (placeholderTint != null){
					// mutate() gives this drawable its own state, so the filter does not spread to
					// other drawables from the same resource. Only the list's default colour is
					// used, so colours for other states are ignored.
					placeholder.mutate();
					placeholder.setColorFilter(placeholderTint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
				} else {
					// With no tint, any filter left from an earlier tint is removed.
					placeholder.clearColorFilter();
				}
			}
		}
		super.onLoadStarted(placeholder);
	}

	public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation){
		if (!resource.isAnimated()){
			// Example: a 100x104 view gives 0.962 and a 200x200 image gives 1.0. Both are within
			// 0.05 of 1, so the image is wrapped in a SquaringDrawable 100 wide. A 100x120 view
			// gives 0.833 and is not.
			float imageViewRatio = (float) view.getWidth() / view.getHeight();
			float drawableRatio = (float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight();

			// Near-square images shown in a near-square view are drawn as squares of the view's width
			if (Math.abs(imageViewRatio - 1f) <= 0.05f && Math.abs(drawableRatio - 1f) <= 0.05f) resource = new SquaringDrawable(resource, view.getWidth());
		}
		if (resource != null){
			if (view instanceof TintableImageView){
				if (resourceTint != null || hasFlag(4)){
					((TintableImageView)view).setTint(resourceTint, PorterDuff.Mode.SRC_IN);
				}
			} else {
				if (resourceTint != null){
					resource.mutate();
					resource.setColorFilter(resourceTint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
				} else {
					resource.clearColorFilter();
				}
			}
		}
		super.onResourceReady(resource, animation);
		// Kept so onStart() and onStop() can restart and stop it later.
		currentDrawable = resource;
		// loopCount is applied before start(), so the first run already uses it.
		resource.setLoopCount(loopCount);
		resource.start();
	}

	@Override
	public void onLoadFailed(Exception e, Drawable errorDrawable){
		if (errorDrawable != null){
			if (view instanceof TintableImageView){
				if (errorTint != null || hasFlag(131072)){
					((TintableImageView)view).setTint(errorTint, PorterDuff.Mode.SRC_IN);
				}
			} else {
				if (errorTint != null){
					errorDrawable.mutate();
					errorDrawable.setColorFilter(errorTint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
				} else {
					errorDrawable.clearColorFilter();
				}
			}
		}
		super.onLoadFailed(e, errorDrawable);
	}

	@Override
	public final void setResource(GlideDrawable resource){
		view.setImageDrawable(resource);
	}

	@Override
	public final void onLoadCleared(Drawable placeholder){
		if (placeholder != null){
			if (view instanceof TintableImageView){
				if (placeholderTint != null || hasFlag(128)){
					((TintableImageView)view).setTint(placeholderTint, PorterDuff.Mode.SRC_IN);
				}
			} else {
				if (placeholderTint != null){
					placeholder.mutate();
					placeholder.setColorFilter(placeholderTint.getDefaultColor(), PorterDuff.Mode.SRC_IN);
				} else {
					placeholder.clearColorFilter();
				}
			}
		}
		super.onLoadCleared(placeholder);
	}

	@Override
	public final void onStart(){
		// Before the first onResourceReady, currentDrawable is null and these calls do nothing.
		if (currentDrawable != null) currentDrawable.start();
	}

	@Override
	public final void onStop(){
		if (currentDrawable != null) currentDrawable.stop();
	}
}
