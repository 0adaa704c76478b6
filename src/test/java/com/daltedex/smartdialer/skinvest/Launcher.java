/*
 * Runs the app as a user would and prints what happens. start sets up the optional dialer, the
 * package installer and the network from system properties, launches the manifest's launcher
 * activity, then taps the button the given number of times and answers any dialog. After each step
 * settle runs the main looper, and report prints only what changed since its last call: new
 * toasts, a changed or cancelled notification and each started activity, with the toasts and
 * notice fields as its memory. With -Dinstalled it finally cycles the screen to show its state
 * after the install.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.DialerStandIn;
import stubs.PackageInstallerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric plays Android: the app is launched from its manifest's MAIN/LAUNCHER entry
 * and the user's taps and answers are given as options:
 * mvn -q test -Dtest=Launcher [-Ddialer=VERSIONCODE] [-Dnetwork=wifi|mobile|none] [-Dpress=N]
 * [-Dconfirm=ok|cancel] [-Dinstalled=VERSIONCODE] [-Dquick=true]
 * Each tap waits for a download that it started to end, unless quick: then the taps come while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/**
	 * Upper bound on each wait in settle: 30 s.
	 */
	private static final long DOWNLOAD_WAIT_MILLIS = 30000;

	private Application app;
	private int toasts = 0;
	private String notice = null;

	@Test
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		DialerStandIn dialer = null;
		// Without -Ddialer no dialer package exists, so the screen starts in its download state.
		if (System.getProperty("dialer") != null)
		{
			dialer = DialerStandIn.install(app, Integer.getInteger("dialer"));
		}
		PackageInstallerStandIn.register(app);
		setNetwork(app, System.getProperty("network", "mobile"));

		// Resolving the launch intent makes the run start whatever activity the manifest marks as
		// launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launch: " + launch.getComponent().flattenToShortString());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		printScreen(screen.get());

		for (int press = 1; press <= Integer.getInteger("press", 0); press++)
		{
			System.out.println("press " + press + ": " + text(screen.get(), "btn"));
			screen.get().findViewById(ResManager.getId("btn")).performClick();
			// With quick, settle runs the queued tasks once and returns, so the next tap can land
			// while the download runs.
			settle(!Boolean.getBoolean("quick"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// getLatestAlertDialog keeps the last dialog ever shown, so isShowing stops a dialog
			// closed by an earlier answer from being answered again.
			if (dialog != null && dialog.isShowing())
			{
				ShadowAlertDialog shown = shadowOf(dialog);
				System.out.println("dialog: " + shown.getTitle() + " / " + shown.getMessage());
				String confirm = System.getProperty("confirm");
				if (confirm != null)
				{
					// Any value other than "ok" presses the negative button.
					Button answer = dialog.getButton("ok".equals(confirm) ? DialogInterface.BUTTON_POSITIVE
							: DialogInterface.BUTTON_NEGATIVE);
					System.out.println("answer: " + answer.getText());
					answer.performClick();
					settle(!Boolean.getBoolean("quick"));
				}
			}
		}
		// This last wait always covers the download, even in quick mode.
		settle(true);
		if (!DownloadEvent.mEnable)
		{
			System.out.println("the download has not ended within " + DOWNLOAD_WAIT_MILLIS / 1000 + " s");
		}
		if (dialer != null && dialer.skinPackageName != null)
		{
			System.out.println("dialer was handed the skin: " + dialer.skinPackageName + ", " + dialer.skinApkName);
		}
		File folder = ExternalStorage.getDirectory(DownloadEvent.DIALER_DOWNLOAD_FILE_FOLDER);
		File skinFile = new File(folder, "starter_skin.txt");
		File apk = new File(folder, DownloadEvent.DIALER_DOWNLOAD_FILE_NAME);
		// starter_skin.txt is left by a finished download, so its presence gates this printout.
		if (skinFile.exists())
		{
			System.out.println("downloaded: " + apk.getPath() + " (" + apk.length() + " bytes)");
			System.out.println(skinFile.getName() + " holds: " + new String(Files.readAllBytes(skinFile.toPath())));
		}

		if (System.getProperty("installed") != null)
		{
			DialerStandIn.install(app, Integer.getInteger("installed"));
			System.out.println("dialer installed at " + System.getProperty("installed") + "; back to the screen");
			// These lifecycle calls play the user coming back to the screen, so it checks the
			// newly installed dialer again.
			screen.pause().stop().restart().start().resume();
			printScreen(screen.get());
		}
	}

	/** Sets the active network as Android would: wifi, mobile (a slow one) or none. */
	static void setNetwork(Application app, String network)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if ("wifi".equals(network))
		{
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		}
		else if ("mobile".equals(network))
		{
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 2, true, NetworkInfo.State.CONNECTED);
		}
		// For "none", or any other value, info stays null and there is no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private void printScreen(Activity activity)
	{
		System.out.println("screen: tip \"" + text(activity, "tips") + "\", button \"" + text(activity, "btn") + "\"");
	}

	private static CharSequence text(Activity activity, String id)
	{
		return ((TextView) activity.findViewById(ResManager.getId(id))).getText();
	}

	/** Runs what the taps started, printing each step, and waits (bounded) for a running download to end. */
	private void settle(boolean download) throws InterruptedException
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + DOWNLOAD_WAIT_MILLIS;
		do
		{
			// Tasks run one at a time, so each toast and notification update is printed as it
			// appears, not only the last one.
			while (!main.isIdle())
			{
				main.runOneTask();
				report();
			}
			report();
			Thread.sleep(10);
		}
		while (download && !DownloadEvent.mEnable && System.currentTimeMillis() < end);
		// Runs the tasks posted after the last check.
		main.idle();
		report();
	}

	private void report()
	{
		while (toasts < ShadowToast.shownToastCount())
		{
			toasts++;
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DownloadEvent.NOTIFY_ID);
		// Summarized as "title: text (progress/max)"; getInt gives 0 for a missing progress.
		String now = shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " ("
				+ shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + ")";
		// Prints only on a change, including the change to no notification.
		if (now != null ? !now.equals(notice) : notice != null)
		{
			System.out.println("notification: " + (now == null ? "cancelled" : now));
			notice = now;
		}
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
		{
			// A view intent prints its data and MIME type; any other prints its package, or else
			// its component's package.
			System.out.println("activity started: " + started.getAction() + " "
					+ (started.getData() != null ? started.getData() + " " + started.getType() : started.getPackage() != null
					? started.getPackage() : started.getComponent().getPackageName()));
		}
	}
}
