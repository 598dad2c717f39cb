package com.norlatra.songs.chifayarab;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of every screen: onCreate lays out the screen through the no-arg setContentView and turns
 * on the Up arrow when a parent screen can be reached. Up finishes the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether one of the activity's parent classes can be loaded.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next parent
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.setContext(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Hook for loading the ad banner once the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
