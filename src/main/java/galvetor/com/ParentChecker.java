/*
 * check walks the activity's parent class names in order and stops at the first that resolves; an
 * empty array gives false.
 */
package galvetor.com;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent to go Up to: a class that its getParentClassNamesArray()
 * names and that is an activity of this app.
 */
public class ParentChecker {
    /** The style is the theme family the caller uses; every family reaches its parent alike. */
    public boolean check(AndromoActivity activity, String style) {
        for (String name : activity.getParentClassNamesArray()) {
            if (isActivity(activity, name)) return true;
        }
        return false;
    }

    static boolean isActivity(Context context, String className) {
        try {
            // The lookup throws NameNotFoundException for a class that is not declared as an
            // activity of this app, which counts as no parent.
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
