/*
 * Holds the ad display settings in one lazily created shared instance and saves each setter's
 * value through Prefs under a fixed key. The getters for download interval, close, hide and list
 * types reread Prefs on every call and overwrite the cached field. getSpotCount reads Prefs only
 * while its cached count still equals 3. A static block fills seven string fields through
 * Codec.decode when the class loads and logs any IOException.
 */
package com.cymero.spotad;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;

public final class AdSettings implements Serializable {
    static AdSettings instance = null;
    static String firstConfig = "";
    static String secondConfig = "";
    static String thirdConfig = "";
    static String fourthConfig = "";
    static String fifthConfig = "";
    static String sixthConfig = "";
    static String seventhConfig = "";
    private int spotCount = 3;
    private int downloadIntervalType = 1;
    private boolean closeType = false;
    private boolean hideType = false;
    private boolean listType = false;

    static {
        // The assignments run in order, so if one decode throws, that field and every field after
        // it keep their initial values.
        try {
            firstConfig = new String(Codec.decode(""));
            secondConfig = new String(Codec.decode(""));
            thirdConfig = new String(Codec.decode(""));
            fourthConfig = new String(Codec.decode(""));
            fifthConfig = new String(Codec.decode(""));
            sixthConfig = new String(Codec.decode(""));
            seventhConfig = new String(Codec.decode(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static AdSettings getInstance() {
        if (instance == null) {
            instance = new AdSettings();
        }
        return instance;
    }

    public final int getSpotCount(Context context) {
        // 3 is the default, so it is read from the preferences until changed
        if (this.spotCount == 3) {
            this.spotCount = Prefs.getInt(context, "spotnum", 3);
        }
        return this.spotCount;
    }

    public final void setDownloadIntervalType(int intervalType, Context context) {
        this.downloadIntervalType = intervalType;
        Prefs.put(context, "dlint_type", intervalType);
    }

    public final void setSpotCount(Context context, int count) {
        // Only counts from 1 to 3 are accepted; for example, 0 or 5 leaves both the field and the
        // stored preference unchanged.
        if (count > 0 && count < 4) {
            this.spotCount = count;
            Prefs.put(context, "spotnum", count);
        }
    }

    public final void setCloseType(boolean closeType, Context context) {
        this.closeType = closeType;
        Prefs.put(context, "closetype", closeType);
    }

    public final int getDownloadIntervalType(Context context) {
        // Prefs is read on every call with 1 as the default argument, so a value saved through
        // another instance is still picked up.
        this.downloadIntervalType = Prefs.getInt(context, "dlint_type", 1);
        return this.downloadIntervalType;
    }

    public final void setHideType(boolean hideType, Context context) {
        this.hideType = hideType;
        Prefs.put(context, "hidetype", hideType);
    }

    public final void setListType(boolean listType, Context context) {
        this.listType = listType;
        Prefs.put(context, "listtype", this.listType);
    }

    public final boolean getCloseType(Context context) {
        // The field is replaced by the stored value on each call, so it only mirrors the last read
        // and is not a separate source of truth.
        this.closeType = Prefs.getBoolean(context, "closetype");
        return this.closeType;
    }

    public final boolean getHideType(Context context) {
        this.hideType = Prefs.getBoolean(context, "hidetype");
        return this.hideType;
    }

    public final boolean getListType(Context context) {
        this.listType = Prefs.getBoolean(context, "listtype");
        return this.listType;
    }
}
