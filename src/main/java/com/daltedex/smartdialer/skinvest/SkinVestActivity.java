/*
 * An activity that shows one button and a tip, chosen by the dialer's state. If PackageUtil
 * reports the dialer package at or above LAST_DIALER_SUPPORT_VERSION, the button binds to the
 * dialer's skin service. It passes this package's name and the skin apk name, then launches the
 * dialer. Otherwise the button starts a download of the dialer, and asks for confirmation first on
 * a non-WiFi network. initUI runs again in onResume, so the choice is made again when the user
 * returns, for example after installing the dialer. Layouts, ids and strings are looked up by name
 * through ResManager.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.smartdialer.skin.IDialerSkin;

public class SkinVestActivity extends Activity
{
	public static final String ACTION_FROM_SKIN = "com.daltedex.smartdialer.action.action_from_skin";
	public static final String DIALER_PACKAGENAME = "com.daltedex.smartdialer";

	private Context mContext = null;
	private Context mAppContext = null;
	private IDialerSkin mSkinServer = null;
	/**
	 * Set on the first bind request and never cleared, so onDestroy knows to unbind.
	 */
	private boolean mBound = false;
	/**
	 * Written only by initUI; decides whether a click binds or downloads.
	 */
	private boolean isDialerInstalled = false;
	private Button mBtn = null;
	private TextView mTips = null;
	/**
	 * Filled in onCreate from the "skin_apk_name" string resource before any click can use it.
	 */
	private String mApkName = "";
	/**
	 * The value from PackageUtil.isPackageInstalled must reach this, e.g. 5771 or more, for the
	 * dialer to count as installed.
	 */
	private int LAST_DIALER_SUPPORT_VERSION = 5771;

	// ConnectivityManager to check network connectivity
	private ConnectivityManager mConnectivityManager;

	/**
	 * Binding is asynchronous. When the service connects, the skin is sent and the dialer is
	 * launched from here, not from the click handler.
	 */
	ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the proxy makes a later click fall back to a plain launch until the service
			// connects again.
			mSkinServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mSkinServer = IDialerSkin.Stub.asInterface(service);
			if (mSkinServer != null)
			{
				try
				{
					mSkinServer.setSkin(mAppContext.getPackageName(), mApkName);
					PackageUtil.launchApp((Activity)mContext, DIALER_PACKAGENAME, "");
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Ids are resolved by name at runtime, so the view id is compared with the looked-up
			// value.
			final int btn_id = ResManager.getId("btn");
			if (view.getId() == btn_id)
			{
				if (isDialerInstalled)
				{
					if (mContext != null)
					{
						Intent intentService = new Intent(ACTION_FROM_SKIN);
						intentService.setPackage(DIALER_PACKAGENAME);
						// The bind request is made again on every click.
						bindService(intentService, conn, Context.BIND_AUTO_CREATE);
						mBound = true;
						// On the first click the connection has not arrived yet, so the else
						// branch launches the dialer. The skin is then sent from
						// onServiceConnected, which launches the dialer a second time.
						if (mSkinServer != null)
						{
							try
							{
								mSkinServer.setSkin(mAppContext.getPackageName(), mApkName);
								PackageUtil.launchApp((Activity)mContext, DIALER_PACKAGENAME, "");
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							PackageUtil.launchApp((Activity)mContext, DIALER_PACKAGENAME, "");
						}
					}
				}
				else
				{
					if (mAppContext != null)
					{
						// Read here as a final local so the dialog's button callback can capture
						// it.
						final String dialer_download_url = SkinVestActivity.this.getString(ResManager.getString("dialer_download_url"));
						// No active, available network: show a toast and start nothing.
						if (getAvailableNetwork() == null)
						{
							Toast.makeText(mContext,
									ResManager.getString("download_no_network_toast"),Toast.LENGTH_LONG).show();
							return ;
						}

						// Every result other than TYPE_WIFI, including fast cellular, shows the
						// data-usage dialog before downloading.
						if (getNetworkType() != NetworkType.TYPE_WIFI)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(ResManager.getString("download_network_dialog_tips"));
							builder.setMessage(ResManager.getString("download_network_data_tips"));

							builder.setPositiveButton(ResManager.getString("download_network_data_btn_ok"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									DownloadEvent.startDownload(mAppContext.getApplicationContext(), dialer_download_url, DownloadEvent.getDownloadDataFile(), "dialer_download");
								}
							});

							builder.setNegativeButton(ResManager.getString("download_network_data_btn_cancel"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
						else
						{
							DownloadEvent.startDownload(mAppContext.getApplicationContext(), dialer_download_url, DownloadEvent.getDownloadDataFile(), "dialer_download");
						}
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = SkinVestActivity.this;
		mAppContext = this.getApplicationContext();
		// ResManager must be initialized before setContentView and the other name lookups below.
		if (!ResManager.getInst().isInit())
		{
			ResManager.getInst().initEnv(mAppContext);
		}

		setContentView(ResManager.getLayout("main"));

		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Uses the application context; the first caller anywhere decides which context PrefUtil
		// keeps.
		PrefUtil.initializeLocal(mAppContext);

		mApkName = getString(ResManager.getString("skin_apk_name"));
		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// On first start both onCreate and onResume run, so initUI runs twice; the second run is
		// harmless because it only resets views and the flag.
		initUI();
	}

	@Override
	protected void onDestroy()
	{
		// Unbinds only if a bind was ever requested.
		if (mBound)
		{
			unbindService(conn);
		}
		super.onDestroy();
	}

	private void initUI()
	{
		mBtn = findViewById(ResManager.getId("btn"));
		mBtn.setOnClickListener(mClickListener);
		mTips = findViewById(ResManager.getId("tips"));

		if (PackageUtil.isPackageInstalled(getApplicationContext(), DIALER_PACKAGENAME) >= LAST_DIALER_SUPPORT_VERSION)
		{
			isDialerInstalled = true;
			mTips.setText(ResManager.getString("skin_tips_downloaded"));
			mBtn.setText(ResManager.getString("app_open_btn_string"));
		}
		else
		{
			isDialerInstalled = false;
			mTips.setText(ResManager.getString("skin_tips"));
			mBtn.setText(ResManager.getString("download_btn_string"));
		}
	}

	/**
	 * Returns the active network only if it reports itself available, otherwise null. Without
	 * ACCESS_NETWORK_STATE the platform throws a SecurityException; here that is caught, a toast
	 * is shown, and null is returned.
	 */
	private NetworkInfo getAvailableNetwork()
	{
		NetworkInfo ret = null;

		try
		{
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable())
			{
				ret = info;
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			// if attempting to check the network throws a SecurityException
			// then the permission was not set in the manifest.
			Toast.makeText(mContext, ResManager.getString("download_no_network_permission_toast"),Toast.LENGTH_LONG).show();
		}

		return ret;
	}

	/**
	 * WiFi and WiMAX map to TYPE_WIFI, mobile maps by subtype, any other transport counts as slow
	 * cellular, and no active network gives TYPE_NO_CONNECTION. This method never returns
	 * TYPE_UNKNOWN.
	 */
	private NetworkType getNetworkType()
	{
		NetworkType ret = NetworkType.TYPE_NO_CONNECTION;

		if (mConnectivityManager != null)
		{
			NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
			if (info != null)
			{
				int netType = info.getType();
				int netSubType = info.getSubtype();

				if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX)
				{
					ret = NetworkType.TYPE_WIFI;
				}
				else if (netType == ConnectivityManager.TYPE_MOBILE)
				{
					if (isConnectionFast(netSubType))
					{
						ret = NetworkType.TYPE_CELLULAR_HIGH_SPEED;
					}else{
						ret = NetworkType.TYPE_CELLULAR_LOW_SPEED;
					}
				}
				else
				{
					ret = NetworkType.TYPE_CELLULAR_LOW_SPEED;	// try the slowest one.
				}
			}
		}

		return ret;
	}

	/**
	 * Subtypes listed as true are treated as fast. Unknown and unlisted subtypes fall to default
	 * and count as slow. For example, HSPAP returns true and gives TYPE_CELLULAR_HIGH_SPEED, which
	 * still triggers the dialog because it is not WiFi.
	 */
	private static boolean isConnectionFast(int netSubType)
	{
		switch (netSubType)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false; // ~ 50-100 kbps
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false; // ~ 14-64 kbps
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false; // ~ 50-100 kbps
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return true; // ~ 400-1000 kbps
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true; // ~ 600-1400 kbps
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false; // ~ 100 kbps
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true; // ~ 2-14 Mbps
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true; // ~ 700-1700 kbps
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true; // ~ 1-23 Mbps
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true; // ~ 400-7000 kbps
				/*
				* Above API level 7, make sure to set android:targetSdkVersion
				* to appropriate level to use these
				*/
			case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
				return true; // ~ 1-2 Mbps
			case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
				return true; // ~ 5 Mbps
			case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
				return true; // ~ 10-20 Mbps
			case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
				return false; // ~25 kbps
			case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
				return true; // ~ 10+ Mbps
			// Unknown
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				return false;
		}
	}

	public enum NetworkType
	{
		TYPE_UNKNOWN,
		TYPE_NO_CONNECTION,
		TYPE_WIFI,
		TYPE_CELLULAR_LOW_SPEED,
		TYPE_CELLULAR_HIGH_SPEED,
	}

}
