/*
 * Stand-in for Android's package installer, another program: an activity that answers ACTION_VIEW of
 * application/vnd.android.package-archive. register() puts it into the package manager that
 * Robolectric plays; the started intent stays recorded there, as Robolectric records every start.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * An empty activity: starting it installs nothing, unlike Android's package installer, which asks
 * the user to install the archive.
 */
public class PackageInstallerStandIn extends Activity
{
	public static final String PACKAGE = "com.android.packageinstaller";

	public static void register(Application app) throws IntentFilter.MalformedMimeTypeException
	{
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName installer = new ComponentName(PACKAGE, PackageInstallerStandIn.class.getName());
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("application/vnd.android.package-archive");
		pm.addActivityIfNotPresent(installer);
		pm.addIntentFilterForActivity(installer, filter);
	}
}
