/*
 * Robolectric tests that build AspectRatioImageView from attribute sets and check the sizes it
 * measures. The first test takes the first XML example under the view's README section and copies
 * each android: or app: attribute into an attribute set. It then measures the view inside a 1000
 * px frame carrying android.R.id.content as its id, which is the parent the asserted numbers
 * assume. The other tests build views directly and measure them alone or inside an activity.
 */
package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView's attributes and measuring, as the comments in its onMeasure tell them.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theReadmeExampleCapsTheWidthAtHalfItsAnchorLessPadding() throws Exception {
		// The path is relative to the working directory, so the test must run where README.md
		// lies.
		String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
		String section = readme.substring(readme.indexOf("## AspectRatioImageView"));
		// Runs from the xml fence to the first "/>", so only the first element of that example is
		// read. A missing heading or fence makes indexOf return -1 and substring throw.
		String example = section.substring(section.indexOf("```xml"), section.indexOf("/>"));
		FrameLayout content = new FrameLayout(context);
		content.setId(android.R.id.content);
		content.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
		// As LayoutInflater does: the view and its layout parameters from the example's attributes.
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		// Matches prefix:name="value". Group 1 chooses the package getIdentifier searches: the
		// app's own for app: and the framework's for android:.
		Matcher attr = Pattern.compile("\\b(android|app):(\\w+)=\"([^\"]*)\"").matcher(example);
		while (attr.find()) {
			attrs.addAttribute(context.getResources().getIdentifier(attr.group(2), "attr",
					attr.group(1).equals("app") ? context.getPackageName() : "android"), attr.group(3));
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		// generateLayoutParams reads the layout_ attributes from the same set, as inflation would.
		content.addView(view, content.generateLayoutParams(attrs.build()));
		view.setImageDrawable(drawable(200, 100));
		// Measured through the parent, so the view gets the child spec that FrameLayout derives
		// from its layout parameters.
		content.measure(exactly(1000), exactly(1000));
		// 1000 px * 0.5 - 20 px of padding = 480 px for the image, 240 px high; the padding around it.
		assertEquals(480 + 20, view.getMeasuredWidth());
		assertEquals(240 + 20, view.getMeasuredHeight());
	}

	@Test
	public void fitModeScalesTheDrawableToTheMatchedSides() {
		AspectRatioImageView width = view("width");
		width.setImageDrawable(drawable(200, 150));
		// The width is fixed at 400 and the height is free, so 200x150 scaled by 400/200 gives 300
		// high.
		width.measure(exactly(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(400, width.getMeasuredWidth());
		assertEquals(300, width.getMeasuredHeight());

		AspectRatioImageView both = view("both");
		both.setImageDrawable(drawable(200, 100));
		// Both sides are 300 and the wider side limits: 300/200 = 1.5, so 200x100 becomes 300x150.
		both.measure(exactly(300), exactly(300));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void anAnchorMissingFromTheWindowLeavesTheSizeUncapped() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.sizeAnchor, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(drawable(200, 100));
		activity.setContentView(view);
		view.measure(exactly(400), exactly(400));
		assertEquals(400, view.getMeasuredWidth());
	}

	private AspectRatioImageView view(String fitMode) {
		return new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, fitMode).build());
	}

	/**
	 * Setting intrinsic sizes gives the view a known aspect ratio without loading an image.
	 */
	private static ShapeDrawable drawable(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}
}
