/*
 * Persists int, boolean and string settings as strings in a private SharedPreferences file,
 * storing beside each value a Keyczar signature under VERIFY_BASE plus the key. All typed getters
 * and setters route through getValueStr and setValueStr, so every read is checked against the
 * signature written by the matching set.
 */
package com.obmerel.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmerel.core.common.MyLog;
import com.obmerel.core.idl.IStats;
import com.obmerel.facade.CMainApp;

import org.keyczar.Signer;
import org.keyczar.exceptions.KeyczarException;

class CStats3 implements IStats {

    private final String TAG = "CStats3";
    private final String K_UPDATA_FLAG = "K_UPDATA_FLAG_VER_3";
    private static final String VERIFY_BASE = "MD5_";

    private SharedPreferences mSharedPref = null;
    /**
     * Stays null if key loading fails, in which case verify and sign throw inside the caught
     * blocks, so reads return the default and writes store no signature.
     */
    Signer mSigner = null;

    public CStats3() {
        Log.d(TAG, "Create Instance of CStats");
       Context context = CPlugin.getPluginManager().getMainContext();
        String sName = context.getPackageName()+".stats";
        MyLog.i(TAG, "sName = "+sName);

        mSharedPref = CPlugin.getPluginManager().getMainContext().getSharedPreferences(sName, Context.MODE_PRIVATE);

        try {
            mSigner = new Signer(new KeyczarAssetsReader(CMainApp.getCommonResPath() + "hmackeys"));
        } catch (KeyczarException e) {
            e.printStackTrace();
        }
    }
    public int getValueInt(String key, int defaultVal) {
        String val = getValueStr(key, String.valueOf(defaultVal));
        return Integer.valueOf(val);
    }
    public void setValueInt(String key, int val) {
        setValueStr(key, String.valueOf(val));
    }
    public boolean getValueBool(String key, boolean defaultVal) {
        String val = getValueStr(key, String.valueOf(defaultVal));
        return Boolean.valueOf(val);
    }
    public void setValueBool(String key, boolean val) {
        setValueStr(key, String.valueOf(val));
    }

    // Returns the stored value only when its signature, kept under VERIFY_BASE + key, verifies.
    public String getValueStr(String key, String defaultVal) {
        // A missing key yields the default with an empty signature, which fails verification and
        // returns the default as well.
        String val = mSharedPref.getString(key, defaultVal);

        String valSign = mSharedPref.getString(VERIFY_BASE+key, "");
        try {
            if (!mSigner.verify(val, valSign)) {
                return defaultVal;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return defaultVal;
        }

        return val;
    }

    public void setValueStr(String key, String val) {
        mSharedPref.edit().putString(key, val).commit();

        try {
            // Committed separately after the value, so a failure here leaves the new value paired
            // with its old signature, and reads fall back to the default.
            mSharedPref.edit().putString(VERIFY_BASE+key, mSigner.sign(val)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isDebug is ignored; the call behaves exactly like the two-argument form.
     */
    @Override
    public int getValueInt(String key, int defaultVal, boolean isDebug) {

        return getValueInt(key, defaultVal);
    }
}
