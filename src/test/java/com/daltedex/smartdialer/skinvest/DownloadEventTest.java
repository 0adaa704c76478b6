/*
 * Runs DownloadEvent.startDownload under Robolectric against an HTTP server on the loopback
 * address: either DownloadServer serving a temp file, or a handler that misbehaves in one set way.
 * Each test serves first, then download() starts the transfer and waits until the static
 * DownloadEvent.mEnable flag is true again, which the tests take to mean no download is running.
 * Results are read from toasts, the file on disk, the ETag stored through PrefUtil, the
 * notification and the activity starts that Robolectric records.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.DownloadServer;
import stubs.PackageInstallerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadEventTest
{
	/**
	 * Preference key of the stored ETag; tests read it with "empty" as the default, so "empty"
	 * means nothing was stored.
	 */
	private static final String ETAG_NAME = DownloadEvent.DIALER_DOWNLOAD_FILE_ETAG_NAME;

	private Application app;
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		PackageInstallerStandIn.register(app);
		PrefUtil.initializeLocal(app);
		// mEnable is static, so a value left by an earlier test would carry over; true lets the
		// next start begin rather than warn.
		DownloadEvent.mEnable = true;
	}

	@After
	public void tearDown()
	{
		// Every test calls serve first, so server is set here.
		server.stop(0);
	}

	/** Lets the download run on its threads and the main looper until it has ended. */
	static void awaitDownload() throws InterruptedException
	{
		// Bounded at 10 s: the loop runs what the download posts to the main looper (toast,
		// notification, installer start) and sleeps to give its worker threads time.
		long end = System.currentTimeMillis() + 10000;
		while (!DownloadEvent.mEnable && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the download ended", DownloadEvent.mEnable);
	}

	private Path serve(byte[] apk) throws Exception
	{
		Path file = Files.createTempFile("dialer", ".apk");
		Files.write(file, apk);
		// Port 0 lets the system pick a free port, so the url is built from the port actually
		// bound.
		server = DownloadServer.start(file, 0);
		url = "http://localhost:" + server.getAddress().getPort() + "/dialer.apk";
		return file;
	}

	private void serve(HttpHandler handler) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/dialer.apk";
	}

	private File download() throws InterruptedException
	{
		File target = DownloadEvent.getDownloadDataFile();
		DownloadEvent.startDownload(app, url, target, ETAG_NAME);
		awaitDownload();
		return target;
	}

	private String text(String name)
	{
		return app.getString(ResManager.getString(name));
	}

	@Test
	public void newEtagDownloadsKeepsEtagAndOpensInstaller() throws Exception
	{
		// One non-zero byte means a file of the right size that was never written fails the
		// comparison below.
		byte[] apk = new byte[3000];
		apk[7] = 7;
		serve(apk);
		File target = download();

		assertEquals(text("download_start"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
		// The unchanged file gives DownloadServer the same ETag again, so this compares what the
		// server sends with what was stored.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(conn.getHeaderField("ETag"), PrefUtil.getKeyString(ETAG_NAME, "empty"));
		conn.disconnect();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + target.getPath(), installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// A finished download also leaves starter_skin.txt beside the apk, holding this app's
		// package name.
		File skin = new File(target.getParentFile(), "starter_skin.txt");
		assertEquals(app.getPackageName(), new String(Files.readAllBytes(skin.toPath())));
	}

	@Test
	public void sameEtagOpensFileAlreadyThere() throws Exception
	{
		serve(new byte[1000]);
		File target = download();
		shadowOf(app).clearNextStartedActivities();
		// The served file is unchanged, so its ETag matches the stored one: the second download
		// keeps these local bytes and still opens the installer on them.
		Files.write(target.toPath(), new byte[] {1, 2, 3});

		download();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
		assertEquals("file://" + target.getPath(), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void secondStartWhileBusyWarns() throws Exception
	{
		serve(new byte[1000]);
		File target = DownloadEvent.getDownloadDataFile();
		DownloadEvent.startDownload(app, url, target, ETAG_NAME);
		// Issued before the first download can end, so it only toasts the warning.
		DownloadEvent.startDownload(app, url, target, ETAG_NAME);
		assertEquals(text("downloading_warning"), ShadowToast.getTextOfLatestToast());
		awaitDownload();
	}

	@Test
	public void failedDownloadSaysSoAndLetsNextStart() throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		serve(exchange -> {
			// The ETag request is answered; the file request that follows fails.
			boolean etagRequest = requests.getAndIncrement() % 2 == 0;
			exchange.getResponseHeaders().set("ETag", "\"1\"");
			exchange.sendResponseHeaders(etagRequest ? 200 : 500, -1);
			exchange.close();
		});

		download();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(DownloadEvent.NOTIFY_ID);
		assertEquals(text("notify_title"), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text("download_failed"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ResManager.getDrawable("ic_launcher"), shown.getSmallIcon().getResId());

		// The start toast appearing again shows that the failure cleared the busy state.
		download();
		assertEquals(text("download_start"), ShadowToast.getTextOfLatestToast());
		assertEquals(4, requests.get());
	}

	@Test
	public void connectionDroppedMidFileIsAFailedDownload() throws Exception
	{
		serve(exchange -> {
			exchange.getResponseHeaders().set("ETag", "\"dropped\"");
			// Length 0 means a body of unknown length; throwing after 1000 bytes aborts the
			// exchange, so the client sees the stream end early.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			throw new IOException("the connection drops");
		});

		download();
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(DownloadEvent.NOTIFY_ID);
		assertEquals(text("download_failed"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A failed download neither keeps the new ETag nor opens the installer.
		assertNotEquals("\"dropped\"", PrefUtil.getKeyString(ETAG_NAME, "empty"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void etagRequestFailingOrRefusedLetsNextStart() throws Exception
	{
		serve(exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		download();
		// With the server stopped, the second download's ETag request is refused outright instead
		// of answered with 404.
		server.stop(0);
		download();
		assertEquals(text("download_start"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noEtagDownloadsTheFile() throws Exception
	{
		byte[] apk = {4, 5, 6};
		serve(exchange -> {
			// No ETag header is sent, yet the file is still fetched and opened.
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(apk);
			}
		});

		File target = download();
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
		assertEquals("file://" + target.getPath(), shadowOf(app).getNextStartedActivity().getDataString());
	}
}
