package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every screen: sets the layout through the setContentView() hook, runs the toolbar as
 * the action bar and leads Up to the first parent class that can be found.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether the app runs with a theme of the given family ("material" is AppCompat's). */
    public static class ThemeChecker {
        /**
         * Any other family name gives false. "material" is true only when the theme defines
         * colorPrimary.
         */
        public boolean usesTheme(Context context, String themeName) {
            TypedValue value = new TypedValue();
            return "material".equals(themeName)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes before
        // super.onCreate.
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only on screens that report a reachable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads wait until the first layout has been drawn.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the screen has started finishing; in that case
                // no ads load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the theme's primary colour; -1 leaves the accent to the screen.
        onToolbarSwatchReady(ThemeResolver.getColorScheme(this), -1);
    }

    /** Gets the toolbar's colour (-1 when unknown) and an accent colour (-1 when none). */
    protected void onToolbarSwatchReady(int rgb, int accent) {
    }

    /** A screen's menu, with the base adding its own items when asked; it has none to add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Names are tried in order, and the first class that loads is opened. If none loads,
            // Up falls through to the default handling.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent up = new Intent(this, Class.forName(className));
                    // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of
                    // stacking a new one on top.
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(up);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
