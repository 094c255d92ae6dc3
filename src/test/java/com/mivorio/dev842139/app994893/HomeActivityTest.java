/*
 * Starts whatever activity the manifest marks as the launcher and checks its section list against
 * HomeActivity. The list must have one row per class in SECTIONS, and each row must be labelled
 * with the matching SECTION_TITLES string. Tapping each row must start exactly that section's
 * activity.
 */
package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheSectionsAndOpensTheOneTapped() throws Exception {
        // The launcher is resolved through the package manager instead of naming HomeActivity, so
        // the test follows whatever activity the manifest declares as the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start and resume, so the list adapter is in
        // place before it is read.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView sections = home.findViewById(R.id.sections);
        assertEquals(HomeActivity.SECTIONS.length, sections.getCount());
        for (int i = 0; i < sections.getCount(); i++) {
            // Row i must show the string resource at the same index i, so SECTIONS and
            // SECTION_TITLES have to stay in the same order and length.
            assertEquals(home.getString(HomeActivity.SECTION_TITLES[i]), sections.getAdapter().getItem(i));
            // A freshly built row view stands in for the clicked view, so the click does not
            // depend on the list having laid out its children.
            sections.performItemClick(sections.getAdapter().getView(i, null, sections), i, i);
            // getNextStartedActivity consumes the recorded intent, so on each pass it returns only
            // the activity started by this row's click.
            assertEquals(HomeActivity.SECTIONS[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Every section leads Up to this screen.
        assertEquals(HomeActivity.class.getName(), home.getResources().getStringArray(R.array.activity_000_classes)[0]);
    }
}
