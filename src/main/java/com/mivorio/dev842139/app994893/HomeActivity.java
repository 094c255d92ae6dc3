/*
 * Shows the sections' titles in a list and starts the activity of the row tapped. Titles are read
 * in SECTION_TITLES order and a tap's position indexes SECTIONS, so the two arrays must keep the
 * same length and order.
 */
package com.mivorio.dev842139.app994893;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the sections by their titles and opens the one tapped. */
public class HomeActivity extends MivorioActivity {
    /**
     * Entry i is the screen opened for the title at SECTION_TITLES[i].
     */
    static final Class<?>[] SECTIONS = {Audio552381.class, Audio552397.class, Audio552405.class,
            Audio552408.class, Audio552413.class, Audio552415.class, Audio552417.class, Audio552419.class,
            Website752076.class, Facebook68940.class};
    static final int[] SECTION_TITLES = {R.string.Audio552381_activity_title,
            R.string.Audio552397_activity_title, R.string.Audio552405_activity_title,
            R.string.Audio552408_activity_title, R.string.Audio552413_activity_title,
            R.string.Audio552415_activity_title, R.string.Audio552417_activity_title,
            R.string.Audio552419_activity_title, R.string.Website752076_activity_title,
            R.string.Facebook68940_activity_title};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, since the base onCreate sets the layout that findViewById below
        // searches.
        super.onCreate(savedInstanceState);
        String[] titles = new String[SECTION_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SECTION_TITLES[i]);
        }
        ListView sections = findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is also the SECTIONS index. Tapping the ninth row (position 8)
                // opens Website752076.
                startActivity(new Intent(HomeActivity.this, SECTIONS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this, and home_main must hold the R.id.sections list.
        setContentView(R.layout.home_main);
    }
}
