/*
 * A Robolectric test that drives the app step by step, with the activity variable carrying state
 * from one step to the next. It builds the launcher activity and, when asked, rebuilds the
 * activity that a section click starts. It then measures and lays out the window at a fixed size,
 * renders it to a bitmap and prints the visible texts.
 */
package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: the manifest's launcher activity, then, when -Dsection names
 * one, the section tapped on the home screen, with the services it starts. Draws the screen to target/screen.png and prints
 * its visible texts. Run: mvn -q test -Dtest=AppRunner [-Dsection=Website752076]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Services run as they do on a device: started ones get their intents, bound ones connect.
        AudioScreenDriver services = new AudioScreenDriver();
        // The launcher activity is looked up from the manifest at run time, so the test names no
        // activity class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, resume and visible, so the layout exists before any view is
        // looked up.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String section = System.getProperty("section", "");
        if (!section.isEmpty()) {
            ListView sections = activity.findViewById(R.id.sections);
            // Row i is matched by the simple name of HomeActivity.SECTIONS[i], and every matching
            // row is clicked.
            for (int i = 0; i < sections.getCount(); i++) {
                if (HomeActivity.SECTIONS[i].getSimpleName().equals(section)) {
                    sections.performItemClick(sections.getChildAt(i), i, i);
                }
            }
            // The click only records the started intent in the shadow, so the next activity has to
            // be built here. If no row matched, no intent was recorded to take.
            Intent started = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        }
        services.pump();
        View root = activity.getWindow().getDecorView();
        // The decor view has no size until it is measured and laid out; the EXACTLY specs force
        // the 1080x1920 frame that the bitmap matches.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            // For a WebView, the url the shadow last recorded is printed.
            System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are walked depth-first in child order, so the output follows the tree's drawing
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
