/*
 * Robolectric tests that measure AspectRatioImageView holding a 200 by 100 bitmap, so its natural
 * ratio is 2:1, under different fit settings, a reference ancestor that caps the size, and
 * inflation inside a real activity window. Each case sets the attributes, runs measure with chosen
 * width and height specs, and checks the measured size against the ratio.
 */
package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view around a 200 by 100 bitmap. Giving the bitmap the display's own density keeps
     * the BitmapDrawable unscaled, so its intrinsic size stays 200 by 100 and every expected size
     * below follows from the 2:1 ratio.
     */
    private static AspectRatioImageView view200x100(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        return view;
    }

    /**
     * Builds an attribute set holding only the fit value. Flag combinations are passed as one
     * string, such as "width|height".
     */
    private static AttributeSet fit(String fit) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
    }

    @Test
    public void fitsWidthHeightOrBoth() {
        AspectRatioImageView width = view200x100(fit("width"));
        // Fitting the width: an exact 300 wide gives 300 / 2 = 150 high, well inside the 1000
        // at-most bound.
        width.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view200x100(fit("height"));
        // Fitting the height: an exact 50 high gives 50 * 2 = 100 wide.
        height.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(50, EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());

        AspectRatioImageView both = view200x100(fit("width|height"));
        // With both flags and an exact 300 by 300, the width keeps 300 and the height still
        // follows the ratio, 150 rather than the offered 300.
        both.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheSize() {
        // The widthRatio of 0.5 and the reference id point the size cap at the enclosing
        // FrameLayout that is given that id below.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.referenceView, "@+id/home").build();
        AspectRatioImageView capped = view200x100(attrs);
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.home);
        // The reference ancestor is 400 by 400. Half of its width is 200.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(capped);
        capped.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        // The expected 100 is the capped width of 200 divided by 2, not the 300 / 2 = 150 that the
        // exact spec alone would give.
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void inflatedBannerMeasuresInItsWindowEvenWithoutItsReference() {
        // setup() takes the activity through create, start, resume and the first layout, so the
        // inflated banner already has a measured size.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View banner = home.findViewById(R.id.banner);
        // 120 density-independent pixels in pixels, the size the banner is expected to take on
        // both sides.
        int side = (int) (120 * home.getResources().getDisplayMetrics().density);
        assertEquals(side, banner.getMeasuredWidth());
        assertEquals(side, banner.getMeasuredHeight());

        // This view refers to an id that is not its ancestor once it sits in the home layout, and
        // the test expects it to measure anyway.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.heightRatio, "0.5").addAttribute(R.attr.referenceView, "@+id/webView1").build();
        AspectRatioImageView unreferenced = view200x100(attrs);
        ((LinearLayout) home.findViewById(R.id.home)).addView(unreferenced, 0);
        View root = home.getWindow().getDecorView();
        // Measuring the whole window from its decor view reaches the inserted view. The expected
        // 150 is half of a 300 width, the plain 2:1 ratio with no cap.
        root.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(600, EXACTLY));
        assertEquals(150, unreferenced.getMeasuredHeight());
    }
}
