/*
 * Checks under Robolectric how AspectRatioImageView measures a 200x100 drawable. The tests cover
 * which dimension follows the other under useIntrinsicDimensions, how padding is counted, how
 * unspecified specs leave a dimension unbounded, and how an ancestor named by refViewId caps the
 * space by its ratios.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** A view showing a 200x100 drawable, with the attributes given as name, value pairs. */
	private AspectRatioImageView view(int padding, String... attributes) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < attributes.length; i += 2) {
			// Attribute names are resolved to the app's attr ids, and values are passed as
			// strings, such as "@id/list".
			builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr",
					activity.getPackageName()), attributes[i + 1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, (AttributeSet) builder.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void followsTheDrawablesAspectInTheDimensionsItIsTold() {
		// width: the height follows the width inside the padding
		assertEquals(300, measure(view(10, "useIntrinsicDimensions", "width"), exactly(300), exactly(500))[0]);
		// Padding 10 leaves an inner width of 280; the 2:1 drawable gives an inner height of 140,
		// plus 20 padding makes 160.
		assertEquals(160, measure(view(10, "useIntrinsicDimensions", "width"), exactly(300), exactly(500))[1]);
		// height: the width follows the height
		assertEquals(580, measure(view(10, "useIntrinsicDimensions", "height"), exactly(500), exactly(300))[0]);
		assertEquals(300, measure(view(10, "useIntrinsicDimensions", "height"), exactly(500), exactly(300))[1]);
		// both: the largest box of that aspect that fits
		assertEquals(300, measure(view(0, "useIntrinsicDimensions", "both"), atMost(300), atMost(300))[0]);
		// The largest 2:1 box in 300x300 is 300x150.
		assertEquals(150, measure(view(0, "useIntrinsicDimensions", "both"), atMost(300), atMost(300))[1]);
		// both, in a scrolling container: an unspecified dimension sets no bound
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The exact width of 300 sets the size, and the unbounded height follows the aspect at
		// 150.
		assertEquals(150, measure(view(0, "useIntrinsicDimensions", "both"), exactly(300), unspecified)[1]);
		// With no bound in either dimension, the drawable's own 200x100 size is used.
		assertEquals(200, measure(view(0, "useIntrinsicDimensions", "both"), unspecified, unspecified)[0]);
		assertEquals(100, measure(view(0, "useIntrinsicDimensions", "both"), unspecified, unspecified)[1]);
		// neither: plain ImageView measuring
		assertEquals(200, measure(view(0), atMost(300), atMost(300))[0]);
	}

	@Test
	public void aReferenceAncestorCapsTheSpaceByItsRatios() {
		FrameLayout reference = new FrameLayout(activity);
		// The view finds the reference by this id among its ancestors, so the image view is added
		// beneath it.
		reference.setId(R.id.list);
		FrameLayout middle = new FrameLayout(activity);
		reference.addView(middle, new FrameLayout.LayoutParams(400, 400));
		activity.setContentView(reference, new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView capped = view(0, "useIntrinsicDimensions", "both", "refViewId", "@id/list",
				"widthRatio", "0.5");
		middle.addView(capped);
		// widthRatio 0.5 caps the width below the 300 the spec allows, to 200, and the height
		// follows at 100.
		assertEquals(200, measure(capped, atMost(300), atMost(300))[0]);
		assertEquals(100, measure(capped, atMost(300), atMost(300))[1]);

		// with both ratios at 1 the reference applies no cap
		AspectRatioImageView uncapped = view(0, "useIntrinsicDimensions", "both", "refViewId", "@id/list");
		middle.addView(uncapped);
		assertEquals(300, measure(uncapped, atMost(300), atMost(300))[0]);

		// a reference that is no ancestor applies no cap
		AspectRatioImageView unrelated = view(0, "useIntrinsicDimensions", "both", "refViewId", "@id/recycler",
				"widthRatio", "0.5");
		middle.addView(unrelated);
		// @id/recycler is not an ancestor here, so the full 300 is used.
		assertEquals(300, measure(unrelated, atMost(300), atMost(300))[0]);
	}
}
