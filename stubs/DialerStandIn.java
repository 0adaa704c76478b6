/*
 * Stand-in for the dialer app, com.daltedex.smartdialer: another program, which the skin only talks to.
 * install() puts it into the package manager that Robolectric plays, at the versionCode asked, with a
 * launch activity and the skin service (action com.daltedex.smartdialer.action.action_from_skin) whose
 * IDialerSkin.Stub keeps the skin that it is handed.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.daltedex.smartdialer.skin.IDialerSkin;
import com.daltedex.smartdialer.skinvest.SkinVestActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class DialerStandIn extends Service
{
	private static final String PACKAGE = SkinVestActivity.DIALER_PACKAGENAME;

	public String skinPackageName;
	public String skinApkName;

	/** The dialer's launch activity. */
	public static class Home extends Activity
	{
	}

	private final IDialerSkin.Stub mBinder = new IDialerSkin.Stub()
	{
		@Override
		public void setSkin(String packageName, String apkName)
		{
			skinPackageName = packageName;
			skinApkName = apkName;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/** Installs the dialer at that versionCode, or updates it; returns its running skin service. */
	public static DialerStandIn install(Application app, int versionCode)
	{
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		pm.installPackage(info);

		ComponentName home = new ComponentName(PACKAGE, Home.class.getName());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(home);
		pm.addIntentFilterForActivity(home, launcher);

		Intent bind = new Intent(SkinVestActivity.ACTION_FROM_SKIN).setPackage(PACKAGE);
		DialerStandIn service = Robolectric.setupService(DialerStandIn.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, DialerStandIn.class.getName()), service.onBind(bind));
		return service;
	}
}
