/*
 * Checks that setSkin called on the IDialerSkin proxy is written into a Parcel, sent through
 * transact and read back by the Stub, which hands both strings to its own setSkin.
 */
package com.daltedex.smartdialer.skinvest;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.daltedex.smartdialer.skin.IDialerSkin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class IDialerSkinTest
{
	@Test
	public void proxySetSkinReachesStubThroughParcel() throws RemoteException
	{
		final String[] handed = new String[2];
		final IDialerSkin.Stub stub = new IDialerSkin.Stub()
		{
			@Override
			public void setSkin(String skinPackageName, String apkName)
			{
				handed[0] = skinPackageName;
				handed[1] = apkName;
			}
		};
		// A binder with no local interface, as one from another process: asInterface gives a Proxy.
		Binder remote = new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
			{
				// Forwarding to the stub's transact makes this binder act as the far end, so the
				// arguments really cross a Parcel rather than a direct call.
				return stub.transact(code, data, reply, flags);
			}
		};
		IDialerSkin.Stub.asInterface(remote).setSkin("com.example.skin", "skin.apk");
		assertArrayEquals(new String[] {"com.example.skin", "skin.apk"}, handed);
	}
}
