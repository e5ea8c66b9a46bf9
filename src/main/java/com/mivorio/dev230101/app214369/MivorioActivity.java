package com.mivorio.dev230101.app214369;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass gives the content view, and the base sets up the
 * toolbar (R.id.toolbar) as the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    public static class ActivityHelper {
        /**
         * Whether the manifest gives the activity a parent whose name contains the given word.
         */
        public boolean matches(Activity activity, String name) {
            String parent = NavUtils.getParentActivityName(activity);
            return (parent != null) && parent.toLowerCase().contains(name.toLowerCase());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * For a header image's palette colour of the toolbar; -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /**
     * Called once the screen has been laid out, so that an ad loads after the content.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.setContext(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * With hideEmpty, a menu without visible items is not shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideEmpty) {
        return super.onCreateOptionsMenu(menu) && (!hideEmpty || menu.hasVisibleItems());
    }
}
