/*
 * Forms a File path to a named folder under the external storage root, without touching the disk.
 */
package com.daltedex.smartdialer.skinvest;

import android.os.Environment;

import java.io.File;

public class ExternalStorage
{
	/**
	 * The folder of that name on external storage; callers create it when missing.
	 */
	public static File getDirectory(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), name);
	}
}
