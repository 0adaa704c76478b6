/*
 * Helpers that query and launch installed apps through the PackageManager. isPackageInstalled
 * returns a version code or -1. launchApp starts an app either by an explicit activity or by its
 * launch intent. startIntent checks with hasActivityResolver that some activity handles an intent
 * before starting it, and reports whether the start succeeded.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class PackageUtil {

    public final static String PACKAGENAME_DIALER = "com.daltedex.smartdialer";


    public static int isPackageInstalled(Context ctx, String packageName) {
        // -1 covers both a missing package and any runtime error from the package manager.
        int res = -1;
        try
        {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            res = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            res = -1;
        }
        return res;
    }


    public static void launchApp(Activity ctx, String packageName, String launcherActivity) {
        // With an explicit activity class the intent is started directly; otherwise the package's
        // launch intent is used, and nothing happens if it has none.
        if (!TextUtils.isEmpty(launcherActivity)) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(packageName,/* "packageName" */
                    launcherActivity);/* "packageName.packageName.ActivityName" */
            ctx.startActivity(intent);
        } else {
            PackageManager packageManager = ctx.getPackageManager();
            Intent app_intent = packageManager.getLaunchIntentForPackage(packageName);
            if (app_intent != null) {
                ctx.startActivity(app_intent);
            }
        }
    }

    public static boolean startIntent(Context context, Intent it, int failStr) {
        boolean result = false;
        if (it != null && hasActivityResolver(context, it)) {
            try {
                // Replaces any flags the caller set with FLAG_ACTIVITY_NEW_TASK, which allows
                // starting from a non-Activity context.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                result = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace(); // java.lang.SecurityException: Permission
                                     // Denial: starting Intent
                                     // @44274f08{com.android.browser/com.android.browser.BrowserActivity}
                                     // not exported from uid 10012
            }
        } else if (0 != failStr) {
            // failStr is a string resource id, and 0 suppresses the toast; a start that throws
            // shows no toast and returns false.
            Toast.makeText(context, failStr, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public static boolean hasActivityResolver(Context context, Intent intent) {
        if (intent != null) {
            // MATCH_DEFAULT_ONLY limits the check to activities accepting CATEGORY_DEFAULT, which
            // startActivity requires for implicit intents.
            List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (acts != null && !acts.isEmpty())
                return true;
            else
                return false;
        }
        return false;
    }

}
