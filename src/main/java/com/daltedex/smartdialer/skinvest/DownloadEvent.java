/*
 * Checks a remote APK for changes and, when needed, downloads it with a progress notification,
 * then hands it to the system installer. startDownload uses the shared mEnable flag as a
 * single-download guard. A background thread then reads the response code and ETag and compares
 * the ETag with the value stored under the given preference key. A changed ETag deletes the target
 * file and starts a DownloadFileTask whose callbacks update the shared notification; an unchanged
 * one opens the existing file. getDownloadDataFile resets the stored ETag when the local file is
 * missing or empty.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadEvent {

	public static final int NOTIFY_ID = 130825;
	
	/**
	 * Shared by startDownload and the download callbacks; each startDownload call replaces both
	 * before its thread runs.
	 */
	static NotificationCompat.Builder mNotification;
	static NotificationManager mNotifyManager;
	
	/**
	 * Guard that lets only one download run at a time. startDownload clears it before starting the
	 * thread, and the success, failure, error and open paths set it back. It is volatile because
	 * the worker thread writes it and the calling thread reads it.
	 */
	static volatile boolean mEnable = true;
	
	private static String SKIN_PACKAGE_FILE_NAME = "starter_skin.txt";

    private static final int TIME_OUT_MILLIS = 5000;
	
	public static final String DIALER_DOWNLOAD_FILE_FOLDER = "apk";
    public static final String DIALER_DOWNLOAD_FILE_NAME = "dialer.apk";
    
    public static final String DIALER_DOWNLOAD_FILE_ETAG_NAME = "dialer_download";
	
    public static void startDownload(final Context appContext, final String downloadPath,
    		final File targetFile, final String etagPreferenceName) {
    	// The ResManager lookups below need its environment, so it is initialised on first use.
    	if (!ResManager.getInst().isInit()) {
    		ResManager.getInst().initEnv(appContext);
    	}
    	
    	writeStartSkinNameFile(appContext.getPackageName());
    	
    	mNotifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotification = new NotificationCompat.Builder(appContext);
        mNotification.setContentTitle(
        		appContext.getString(ResManager.getString("notify_title")))
                .setContentText(appContext.getString(ResManager.getString("download_ing")))
                .setSmallIcon(ResManager.getDrawable("ic_launcher"))
        		.setAutoCancel(false);
        
        
    	
    	Runnable startDownloadRunnable = new Runnable() {
			
			@Override
			public void run() {
                URL url;
                try {
                    url = new URL(downloadPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(TIME_OUT_MILLIS);

                    // Only a 200 response goes on; any other status just releases the guard and
                    // leaves the file and notification alone.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        /**
                         * 下载by etag，只有当判定之前没有下载过，或者是etag变化时才无条件重新下载
                         * 否则就检查下载下来的文件并使用
                         */
                        boolean ifmodified = false;
                        String etag = conn.getHeaderField("ETag");
                        // With no preference key ifmodified stays false, so the existing file is
                        // opened without downloading. Example: a stored "abc" and a server "abd"
                        // differ, so the file is fetched again.
                        if (etagPreferenceName != null) {
                            String storedEtag = PrefUtil.getKeyString(etagPreferenceName, "empty");

                            // A response without an ETag matches no stored one, so it is downloaded.
                            if (!storedEtag.equals(etag)) {
                                ifmodified = true;
                            }
                        }

                        // This connection is used only for the status and ETag; DownloadFileTask
                        // fetches the body over its own connection.
                        if (conn != null)
                            conn.disconnect();

                        if (ifmodified) {
                            targetFile.delete();
                            mNotifyManager.notify(NOTIFY_ID, mNotification.build());

                            DownloadFileTask task = new DownloadFileTask(targetFile, downloadPath,
                                new DownloadFileTask.DownloadFileTaskCallback() {

                                @Override
                                public void onSuccess(String file_path) {
                                    mNotification
                                        .setContentText(
                                            appContext.getString(ResManager
                                                    .getString("download_finish")))
                                        .setProgress(0, 0, false);
                                    mNotifyManager.notify(NOTIFY_ID, mNotification.build());

                                    // The finished state is posted and then cancelled at once, so
                                    // the notification disappears on success, while a failure
                                    // notification stays visible.
                                    mNotifyManager.cancel(NOTIFY_ID);

                                    mEnable = true;

                                    // The new ETag is stored only after a successful download, so
                                    // a failed one is retried on the next call.
                                    PrefUtil.setKey(etagPreferenceName, etag);
                                    tryOpenApk(appContext, targetFile);
                                }

                                @Override
                                public void onFailed() {
                                    mNotification
                                        .setContentText(appContext
                                            .getString(ResManager.getString("download_failed")))
                                        .setProgress(0, 0, false);
                                    mNotifyManager.notify(NOTIFY_ID, mNotification.build());

                                    mEnable = true;
                                }

                                @Override
                                public void onProgress(int progress) {
                                    mEnable = false;
                                    mNotification.setProgress(100, progress, false);
                                    mNotifyManager.notify(NOTIFY_ID, mNotification.build());
                                }
                            });
                            task.execute();
                        } else {
                            tryOpenApk(appContext, targetFile);
                        }
                    } else {
                        mEnable = true;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mEnable = true;
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    mEnable = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    mEnable = true;
                }
			}
		};
		
		// Checked and set on the calling thread; a call made while a download runs only shows the
		// warning toast.
		if (mEnable) {
			Toast.makeText(appContext,
					ResManager.getString("download_start"), Toast.LENGTH_SHORT)
					.show();
			mEnable = false;
			new Thread(startDownloadRunnable).start();
		} else {
			Toast.makeText(appContext,
					ResManager.getString("downloading_warning"), Toast.LENGTH_SHORT)
					.show();
		}
	}		


	static void tryOpenApk(Context appContext, File targetFile) {
		// open dialer.apk
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setDataAndType(Uri.parse("file://" + targetFile.getPath()),
				"application/vnd.android.package-archive");

		// A failure message of 0 means startIntent shows no toast when nothing handles the install
		// intent.
		boolean startSucceed = PackageUtil.startIntent(appContext, intent, 0); 

		if (!startSucceed) {
			// 如果启动dialer失败，即dialer.apk有问题，则重新下载
			File f = getDownloadDataFile();
			f.delete();
		}
        // Released whether or not the installer started.
        mEnable = true;
	}

	/**
	 * Returns dialer.apk in the download folder, creating the folder and an empty file if needed.
	 * A new or zero-length file resets the stored ETag to "empty", so the next comparison with the
	 * server's ETag differs and forces a download.
	 */
	public static File getDownloadDataFile() {	
		File directory = ExternalStorage.getDirectory(DIALER_DOWNLOAD_FILE_FOLDER);
		if (!directory.exists()) {
			directory.mkdir();
		}
		File f = new File(directory, DIALER_DOWNLOAD_FILE_NAME);
        if (!f.exists()) {
            PrefUtil.setKey(DIALER_DOWNLOAD_FILE_ETAG_NAME, "empty");

            try
            {
                f.createNewFile();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        } else if (f.length() < 1) {
        	PrefUtil.setKey(DIALER_DOWNLOAD_FILE_ETAG_NAME, "empty");
        }

        return f;
    }
	
	
	
	/**
	 * Overwrites starter_skin.txt with the package name, encoded in the platform default charset;
	 * an IOException is only printed.
	 */
	public static void writeStartSkinNameFile(String packageName) {
		File directory = ExternalStorage.getDirectory(DIALER_DOWNLOAD_FILE_FOLDER);
		if (!directory.exists()) {
			directory.mkdir();
		}
		File f = new File(directory, SKIN_PACKAGE_FILE_NAME);
        try
        {
        	f.createNewFile();
        	FileOutputStream fos = new FileOutputStream(f);
        	fos.write(packageName.getBytes());
        	fos.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
	}

	
}
