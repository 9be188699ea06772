/*
 * Extends ResolveInfo with same-named public fields that hide the parent's, and its activityInfo
 * is an inner type holding only a package name.
 */
package it.zalvora.pikablink.utils;

import android.content.pm.ResolveInfo;

public class CustomResolveInfo extends ResolveInfo {
    public String resolvePackageName;
    public int icon;
    public CharSequence nonLocalizedLabel;
    public ActivityInfo activityInfo = new ActivityInfo();

    public class ActivityInfo {
        public String packageName;
    }
}
