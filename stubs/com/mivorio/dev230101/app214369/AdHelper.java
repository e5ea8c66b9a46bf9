package com.mivorio.dev230101.app214369;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it shows no ad, and the
 * screen keeps the ad's space closed.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
