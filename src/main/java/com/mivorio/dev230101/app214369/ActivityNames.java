/*
 * Turns a position in the activity_000_classes string array into a screen title by asking the
 * package manager for the label of the activity named by the package name, a dot and that array
 * entry.
 */
package com.mivorio.dev230101.app214369;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The manifest label of the index-th screen of activity_000_classes; "" for none.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classes.length)) {
            return "";
        }
        String name = context.getPackageName() + "." + classes[index];
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // When the package manager knows no such activity, the bare array entry is returned as
            // the title.
            return classes[index];
        }
    }
}
