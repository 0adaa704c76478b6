/*
 * Tests SkinVestActivity as the manifest's launcher screen. Its tips and button texts follow the
 * installed dialer's versionCode, which it reads again on resume. The open button hands the skin
 * to the dialer's bound service and launches the dialer. The download button only toasts when
 * there is no network, downloads at once on wifi and asks first on any other network. Download
 * tests serve a 2048-byte file with DownloadServer at its fixed port, and setUp resets the static
 * DownloadEvent.mEnable so each test starts idle.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.daltedex.smartdialer.skin.songjoongki.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.DialerStandIn;
import stubs.DownloadServer;
import stubs.PackageInstallerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinVestActivityTest
{
	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		PackageInstallerStandIn.register(app);
		DownloadEvent.mEnable = true;
	}

	@After
	public void tearDown()
	{
		// Only the download tests start a server.
		if (server != null)
		{
			server.stop(0);
		}
	}

	private ActivityController<SkinVestActivity> launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher entry names another activity.
		assertEquals(SkinVestActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SkinVestActivity.class, intent).setup();
	}

	private void assertScreen(SkinVestActivity screen, String tips, String btn)
	{
		assertEquals(app.getString(ResManager.getString(tips)), ((TextView) screen.findViewById(ResManager.getId("tips"))).getText().toString());
		assertEquals(app.getString(ResManager.getString(btn)), ((TextView) screen.findViewById(ResManager.getId("btn"))).getText().toString());
	}

	private void press(SkinVestActivity screen)
	{
		screen.findViewById(ResManager.getId("btn")).performClick();
		// Idling runs what the click posted, such as a toast or dialog, before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void serveDialer() throws Exception
	{
		Path apk = Files.createTempFile("dialer", ".apk");
		Files.write(apk, new byte[2048]);
		// A fixed port rather than 0, because the app's own download url names that port.
		server = DownloadServer.start(apk, DownloadServer.PORT);
	}

	@Test
	public void resourcesKeepTheirIdsInR() throws Exception
	{
		int found = 0;
		// Each nested class of R, such as string, id and layout, is matched field by field against
		// a runtime lookup by name; getIdentifier gives 0 for entries it cannot find by name and
		// type, and those are skipped.
		for (Class<?> type : R.class.getClasses())
		{
			for (Field field : type.getFields())
			{
				int id = app.getResources().getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName());
				if (id != 0)
				{
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					found++;
				}
			}
		}
		// Adding or removing a resource changes this count.
		assertEquals(24, found);
	}

	@Test
	public void dialerAtOrAbove5771IsOpenedAnyOtherIsDownloaded()
	{
		assertScreen(launch().get(), "skin_tips", "download_btn_string");
		// 5770 still shows the download state and 5771 shows the open state; each launch builds a
		// new screen against the installed package.
		DialerStandIn.install(app, 5770);
		assertScreen(launch().get(), "skin_tips", "download_btn_string");
		DialerStandIn.install(app, 5771);
		assertScreen(launch().get(), "skin_tips_downloaded", "app_open_btn_string");
	}

	@Test
	public void screenFlipsToOpenWhenUserComesBackAfterInstall()
	{
		ActivityController<SkinVestActivity> screen = launch();
		DialerStandIn.install(app, 5771);
		// An install between pause and resume flips the screen without a relaunch.
		screen.pause().resume();
		assertScreen(screen.get(), "skin_tips_downloaded", "app_open_btn_string");
	}

	@Test
	public void openHandsSkinToDialerAndLaunchesItAndClosingReleasesTheService()
	{
		DialerStandIn dialer = DialerStandIn.install(app, 5771);
		ActivityController<SkinVestActivity> screen = launch();
		press(screen.get());
		// The bound service's stub received the skin: this app's package and its skin_apk_name
		// string.
		assertEquals(app.getPackageName(), dialer.skinPackageName);
		assertEquals(app.getString(ResManager.getString("skin_apk_name")), dialer.skinApkName);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		// Then a MAIN intent opens the dialer package.
		assertEquals(SkinVestActivity.DIALER_PACKAGENAME, started.getComponent().getPackageName());

		screen.destroy();
		// Destroying the activity unbinds, leaving no bound connection.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void noNetworkOnlyToasts()
	{
		Launcher.setNetwork(app, "none");
		SkinVestActivity screen = launch().get();
		press(screen);
		assertEquals(app.getString(ResManager.getString("download_no_network_toast")), ShadowToast.getTextOfLatestToast());
		// No dialog, and mEnable still true, show that no download started.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(DownloadEvent.mEnable);
	}

	@Test
	public void wifiDownloadsWithoutAsking() throws Exception
	{
		serveDialer();
		Launcher.setNetwork(app, "wifi");
		press(launch().get());
		// Wifi starts the download with no dialog; once it ends, the installer's view intent is
		// recorded.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(ResManager.getString("download_start")), ShadowToast.getTextOfLatestToast());
		DownloadEventTest.awaitDownload();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void otherNetworksAskFirstCancelOnlyClosesOkDownloads() throws Exception
	{
		serveDialer();
		// A real LTE subtype shows that any non-wifi network asks, not only the one
		// Launcher.setNetwork builds.
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
		SkinVestActivity screen = launch().get();

		press(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(ResManager.getString("download_network_dialog_tips")), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(ResManager.getString("download_network_data_tips")), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Cancel closes the dialog and shows nothing, not even a toast.
		assertEquals(0, ShadowToast.shownToastCount());

		// The second tap, on another mobile network, is answered OK and starts the download.
		Launcher.setNetwork(app, "mobile");
		press(screen);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(ResManager.getString("download_start")), ShadowToast.getTextOfLatestToast());
		// Waits so the download ends before tearDown stops the server.
		DownloadEventTest.awaitDownload();
	}
}
