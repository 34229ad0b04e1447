package com.evvalor.utilities;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

/**
 * Static helpers for views. The "safe" methods do nothing when the view, or the view found by id,
 * is null.
 */
public class Views {

	public static void setVisibility(int visibility, View... views) {
		for (View view : views) {
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Each entry may be a View or an Integer view id. Ids are looked up only when context is
	 * non-null. Ids not found, and entries of any other type, are skipped.
	 */
	public static void setVisibility(Activity context, int visibility,
			Object... views) {
		for (Object view : views) {
			if (view instanceof View) {
				((View) view).setVisibility(visibility);
			} else if (context != null && view instanceof Integer) {
				View v = context.findViewById((Integer) view);
				if (v != null) {
					v.setVisibility(visibility);
				}
			}

		}
	}

	public static void retileView(View view) {
		Drawable drawable = null;
		if (view != null) {
			drawable = view.getBackground();
		}

		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) drawable;
			// Mutating first makes the tile mode apply to this view's background only, not to
			// other drawables loaded from the same resource that share its state.
			bitmap.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		}
	}

	/**
	 * Only v and its direct children change; grandchildren keep their state. selectAllChildren
	 * below leaves v itself unchanged.
	 */
	public static void enableAllChildren(View v, boolean enabled) {
		v.setEnabled(enabled);
		ViewGroup group = Types.safeCast(ViewGroup.class, v);
		if (group != null) {
			for (int a = 0; a < group.getChildCount(); a++) {
				group.getChildAt(a).setEnabled(enabled);
			}
		}

	}

	public static void selectAllChildren(View v, boolean selected) {
		ViewGroup group = Types.safeCast(ViewGroup.class, v);
		if (group != null) {
			for (int a = 0; a < group.getChildCount(); a++) {
				group.getChildAt(a).setSelected(selected);
			}
		}

	}

	/**
	 * Recurses through the whole tree but changes only ImageView leaves. Other leaf views are left
	 * alone. Hiding uses GONE, so hidden images take no layout space.
	 */
	public static void showAllChildren(View v, boolean visible) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int a = 0; a < group.getChildCount(); a++) {
				showAllChildren(group.getChildAt(a), visible);
			}
		} else if (v instanceof ImageView) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sums getLeft() up the parent chain until the parent is not a View. Scroll offsets and
	 * translations are not included. Example: child left 10 in a parent at 20 gives 30.
	 */
	public static int getAbsoluteLeft(View child) {
		ViewParent parent = child.getParent();
		if (parent instanceof View) {
			return child.getLeft() + getAbsoluteLeft((View) parent);
		} else {
			return child.getLeft();
		}
	}

	public static int getAbsoluteTop(View child) {
		ViewParent parent = child.getParent();
		if (parent instanceof View) {
			return child.getTop() + getAbsoluteTop((View) parent);
		} else {
			return child.getTop();
		}
	}

	public static void disableHardwareAcceleration(View view) {
		// setLayerType only exists from Honeycomb on, so older platforms skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Null-safe methods to set views visibility
	 */
	public static void safeShow(View view, boolean show) {
		safeSetVisibility(view, show ? View.VISIBLE : View.GONE);
	}

	public static void safeSetVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void safeSetVisibility(View root_view, int id, int visibility) {
		if (root_view != null) {
			safeSetVisibility(root_view.findViewById(id), visibility);
		}
	}

	public static void safeSetVisibility(Activity activity, int id,
			int visibility) {
		View v = activity.findViewById(id);
		safeSetVisibility(v, visibility);
	}

	/**
	 * Returns default_value both when root_view is null and when no view has the id.
	 */
	public static int safeGetVisibility(View root_view, int id,
			int default_value) {
		if (root_view != null) {
			View v = find(root_view, id);
			if (v != null) {
				return v.getVisibility();
			}
		}
		return default_value;
	}

	public static void safeSetClickable(View view, boolean value) {
		if (view != null) {
			view.setClickable(value);
		}
	}

	/**
	 * Finds a view by its ID and sets a click listener to it. Does nothing
	 * if the view is not found in the view hierarchy.
	 * 
	 * @param root_view
	 *            Root of the view hierarchy to search
	 * @param id
	 *            R.id.x for the view hierarchy
	 * @param listener
	 *            The click listener to set.
	 */
	public static void safeSetClickListener(View root_view, int id,
			View.OnClickListener listener) {
		safeSetClickListener(find(root_view, id), listener);
	}

	public static void safeSetClickListener(View view,
			View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	public static void safeSetCheckedChangeListener(CompoundButton button,
			CompoundButton.OnCheckedChangeListener checkedChanged) {
		if (button != null) {
			button.setOnCheckedChangeListener(checkedChanged);
		}
	}

	public static void safeSetChecked(CompoundButton button, boolean iSChecked) {
		if (button != null) {
			button.setChecked(iSChecked);
		}
	}

	public static void safeSetEnabled(View view, boolean value) {
		if (view != null) {
			view.setEnabled(value);
		}
	}

	public static void safeSetSelected(View view, boolean value) {
		if (view != null) {
			view.setSelected(value);
		}
	}

	/**
	 * Snapshot of the children at call time. Later adds or removes in the group do not change the
	 * array.
	 */
	public static View[] getChildren(ViewGroup group) {
		View[] children = new View[group.getChildCount()];
		for (int i = 0; i < group.getChildCount(); i++) {
			children[i] = group.getChildAt(i);
		}
		return children;
	}

	/**
	 * Makes a RectF that is a percentage panel of {@code outer} where
	 * {@code inner} lies.
	 */
	public static RectF getRelativePercentageRect(View outer, View inner) {
		// Results are fractions of outer's size. Example: outer at (100,200) sized 400x300 and
		// inner at (200,260) sized 100x150 give (0.25, 0.2, 0.5, 0.7). If outer has zero width or
		// height, float division yields infinity or NaN rather than throwing.
		int[] outer_location = new int[2];
		int[] inner_location = new int[2];
		outer.getLocationOnScreen(outer_location);
		inner.getLocationOnScreen(inner_location);

		float left = (float) (inner_location[0] - outer_location[0])
				/ (float) outer.getWidth();
		float top = (float) (inner_location[1] - outer_location[1])
				/ (float) outer.getHeight();
		float width = (float) inner.getWidth() / (float) outer.getWidth();
		float height = (float) inner.getHeight() / (float) outer.getHeight();

		return new RectF(left, top, left + width, top + height);
	}

	private static <Type> Type throwIfNull(Type obj) {
		Objects.requireNonNull(obj, "View not found!");
		return obj;
	}

	/**
	 * Same {@link Activity#findViewById(int)}, though it will throw an
	 * exception rather than return a null value.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findOrThrow(Activity root, int resId) {
		// Throws NullPointerException("View not found!") when the id is absent. A view of the
		// wrong type fails with ClassCastException at the caller's assignment.
		return (T) throwIfNull(find(root, resId));
	}

	/**
	 * Same {@link View#findViewById(int)}, though it will throw an exception
	 * rather than return a null value
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findOrThrow(View root, int resId) {
		return (T) throwIfNull(find(root, resId));
	}

	/**
	 * Unchecked cast: a wrong type surfaces at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity root, int resId) {
		return (T) root.findViewById(resId);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, int resId) {
		return (T) root.findViewById(resId);
	}

	/**
	 * Determines whether or not a point is within the bounds of a view
	 * 
	 * @param x
	 *            The x of the point
	 * @param y
	 *            The y of the point
	 * @param view
	 *            The view to check bounds against.
	 * @return True if the point is inside the view's rect, false otherwise.
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
		// x and y must be screen coordinates, since they are compared with getLocationOnScreen.
		// The comparisons are strict, so points exactly on an edge count as outside.
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		return ((x > viewX && x < (viewX + view.getWidth()))
				&& (y > viewY && y < (viewY + view.getHeight())));
	}

	/**
	 * Sets all four padding directions evenly with a specified {@code dips} dip
	 * size
	 */
	public static void setPaddingDip(View view, int dips) {
		int pixels = PixelCalculator.convertDipToPixels(view.getContext(), dips);
		view.setPadding(pixels, pixels, pixels, pixels);
	}

	/** Sets the left padding of a view specified {@code dips} with dip size */
	public static void setLeftPaddingDip(View view, int dips) {
		int pixelDiff = PixelCalculator.convertDipToPixels(view.getContext(),
				dips);
		view.setPadding(pixelDiff, view.getPaddingTop(),
				view.getPaddingRight(), view.getPaddingBottom());
	}

	/** Sets the top padding of a view specified {@code dips} with dip size */
	public static void setTopPaddingDip(View view, int dips) {
		int pixelDiff = PixelCalculator.convertDipToPixels(view.getContext(),
				dips);
		view.setPadding(view.getPaddingLeft(), pixelDiff,
				view.getPaddingRight(), view.getPaddingBottom());
	}

	/** Sets the right padding of a view specified {@code dips} with dip size */
	public static void setRightPaddingDip(View view, int dips) {
		int pixelDiff = PixelCalculator.convertDipToPixels(view.getContext(),
				dips);
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), pixelDiff,
				view.getPaddingBottom());
	}

	/** Sets the bottom padding of a view specified {@code dips} with dip size */
	public static void setBottomPaddingDip(View view, int dips) {
		int pixelDiff = PixelCalculator.convertDipToPixels(view.getContext(),
				dips);
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
				view.getPaddingRight(), pixelDiff);
	}

	public static void setCompoundDrawableLeft(TextView text, Drawable drawable) {
		text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public static void setCompoundDrawableTop(TextView text, Drawable drawable) {
		text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	public static void setCompoundDrawableRight(TextView text,
			Drawable drawable) {
		text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public static void setCompoundDrawableBottom(TextView text,
			Drawable drawable) {
		text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
	}

	public static void setCompoundDrawable(TextView tv, Drawable drawable,
			int gravity) {
		// The array holds left, top, right and bottom. Only the exact LEFT, TOP, RIGHT or BOTTOM
		// values match. Combined or relative gravities such as START fall to default, and the
		// current drawables are reapplied unchanged. setCompoundDrawables uses each drawable's
		// existing bounds, so those bounds must already be set.
		Drawable[] drawables = tv.getCompoundDrawables();
		switch (gravity) {
		case Gravity.LEFT:
			drawables[0] = drawable;
			break;
		case Gravity.TOP:
			drawables[1] = drawable;
			break;
		case Gravity.RIGHT:
			drawables[2] = drawable;
			break;
		case Gravity.BOTTOM:
			drawables[3] = drawable;
			break;
		default:
			break;
		}
		tv.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
				drawables[3]);
	}

	public static void safeSetText(Activity actionBar, int id, CharSequence text) {
		// The view at id must be a TextView or the cast throws.
		safeSetText((TextView) find(actionBar, id), text);
	}

	public static void safeSetText(View root_view, int id, CharSequence text) {
		safeSetText((TextView) find(root_view, id), text);
	}

	public static void safeSetText(TextView view, CharSequence text) {
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * True when v itself or any ancestor is a ViewPager. Stops at the first parent that is not a
	 * View.
	 */
	public static boolean isInsideViewPager(View v) {
		if (v == null) {
			return false;
		} else if (v instanceof ViewPager) {
			return true;
		} else if (v.getParent() instanceof View) {
			return isInsideViewPager((View) v.getParent());
		} else {
			return false;
		}
	}

	/**
	 * Only mutates the params. No new layout is requested, so the margin shows when the view is
	 * next laid out.
	 */
	public static boolean setTopMargin(View v, int marginPixels) {
		if (v != null && v.getLayoutParams() != null
				&& v.getLayoutParams() instanceof MarginLayoutParams) {
			((MarginLayoutParams) v.getLayoutParams()).topMargin = marginPixels;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves a view vertically and constrains its movement from 0 to
	 * -maxScrollLimit.
	 * 
	 * @return True if the view moved, false if the scroll was inhibited by
	 *         the bounds.
	 */
	public static boolean scrollView(View view, int dy, int maxScrollLimit) {
		// The result is clamped to [-maxScrollLimit, 0], so a positive dy moves the view up.
		// Example: translation -30, dy 50, limit 60 gives -80, clamped to -60, and returns true. A
		// second call returns false. Fractional translation is truncated by the int cast.
		int translation = (int) view.getTranslationY();
		int constrainedTranslation = Math.min(0, Math.max(-maxScrollLimit,
				translation - dy));
		view.setTranslationY(constrainedTranslation);
		return translation != constrainedTranslation;
	}

	/**
	 * Values are added to the existing margins, not replaced. Views without margin params are left
	 * as they are.
	 */
	public static void addMargin(View view, int left, int top, int right,
			int bottom) {
		if (view != null) {
			LayoutParams params = view.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.leftMargin += left;
				margins.topMargin += top;
				margins.rightMargin += right;
				margins.bottomMargin += bottom;
				view.setLayoutParams(margins);
			}
		}
	}

	public static void addPadding(View view, int addLeft, int addTop,
			int addRight, int addBottom) {
		if (view != null) {
			view.setPadding(view.getPaddingLeft() + addLeft,
					view.getPaddingTop() + addTop,
					view.getPaddingRight() + addRight,
					view.getPaddingBottom() + addBottom);
		}
	}

	/**
	 * height is in pixels or MATCH_PARENT/WRAP_CONTENT. The view must already have layout params.
	 */
	public static void setHeight(View view, int height) {
		if (view != null) {
			LayoutParams params = view.getLayoutParams();
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Always MATCH_PARENT in both directions. Centering is added only for RelativeLayout and
	 * FrameLayout parents.
	 */
	public static LayoutParams getCenteredLayoutParams(ViewGroup parent) {
		LayoutParams params = null;
		if (parent instanceof RelativeLayout) {
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			((RelativeLayout.LayoutParams) params)
					.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else if (parent instanceof FrameLayout) {
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
		} else {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		return params;
	}

	/**
	 * Removes some view with id `viewId` from the view hierarchy. Does nothing
	 * if view is not a ViewGroup child.
	 */
	public static void removeView(View rootView, int viewId) {
		// A view with viewId must exist under rootView.
		View child = Views.find(rootView, viewId);
		if (child.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) child.getParent();
			parent.removeView(child);
		}
	}

}
