package com.obmerel.core.common;

import android.content.Context;

import com.obmerel.core.idl.IHttpService;
import com.obmerel.core.idl.IOffer;
import com.obmerel.core.idl.ISetting;
import com.obmerel.core.idl.IStats;
import com.obmerel.stats.CPlugin;

import java.util.HashMap;

/**
 * Holds the main context and hands out the services by their IID.
 */
public class CPluginManager {
	private static CPluginManager mInstance = null;
	private final Context mMainContext;
	private final HashMap<String, Object> mInterfaces = new HashMap<String, Object>();

	private CPluginManager(Context context) {
		mMainContext = context;
	}
	public static void createInstance(Context context) {
		mInstance = new CPluginManager(context);
	}
	public static CPluginManager getInstance() {
		return mInstance;
	}
	public Context getMainContext() {
		return mMainContext;
	}
	/** Creates the four services; the wallet is kept in the stats store. */
	public void init() {
		IStats stats = CPlugin.createStats();
		mInterfaces.put(ISetting.IID, new CSetting());
		mInterfaces.put(IStats.IID, stats);
		mInterfaces.put(IHttpService.IID, new CHttpService());
		mInterfaces.put(IOffer.IID, new COffer(stats));
	}
	public Object queryInterface(String iid) {
		return mInterfaces.get(iid);
	}
	public void uninit() {
		mInterfaces.clear();
	}
}
