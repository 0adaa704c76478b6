/*
 * A process-wide singleton keeps one context and turns resource names into ids through
 * Resources.getIdentifier, looked up in that context's own package.
 */
package com.daltedex.smartdialer.skinvest;

import android.content.Context;

/**
 * Looks up resource ids by name in the running app's own package, so the same library code serves
 * any skin app. initEnv must run once before any lookup.
 */
public class ResManager
{
	private static final ResManager sInst = new ResManager();

	private Context mContext = null;

	public static ResManager getInst()
	{
		return sInst;
	}

	public boolean isInit()
	{
		return mContext != null;
	}

	public void initEnv(Context context)
	{
		// Stores the application context, so an activity passed in is not held by the static
		// singleton.
		mContext = context.getApplicationContext();
	}

	public static int getId(String name)
	{
		return getIdentifier(name, "id");
	}

	public static int getString(String name)
	{
		return getIdentifier(name, "string");
	}

	public static int getLayout(String name)
	{
		return getIdentifier(name, "layout");
	}

	public static int getDrawable(String name)
	{
		return getIdentifier(name, "drawable");
	}

	private static int getIdentifier(String name, String type)
	{
		Context context = sInst.mContext;
		// getIdentifier gives 0 when no resource of that name and type exists; before initEnv the
		// context is null and this throws NullPointerException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
