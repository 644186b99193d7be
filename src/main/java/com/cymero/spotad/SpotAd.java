/*
 * Holds one ad's fields, parsed from a JSON string that is also kept verbatim. Getters expose the
 * parsed values, and two one-way markers record state.
 */
package com.cymero.spotad;

import java.io.Serializable;

import org.json.JSONObject;

public final class SpotAd implements Serializable {
    private String rawJson;
    private String imageUrl;
    private String content;
    private String packageName;
    private String iconUrl;
    private String title;
    private String fileSize;
    private String fileUrl;
    private int adType = 0;
    private int adCodeId = 0;
    private int markFlag = 0;
    /**
     * The JSON constructor defaults userflag to 1, so this 0 survives only for objects built with
     * the no-argument constructor.
     */
    private int userFlag = 0;
    private int downFlag = 0;
    private int positionFlag = 2;
    private boolean flagged = false;
    private String token = "";
    private String clickUrl;

    /**
     * Leaves every string field null except token, which starts empty.
     */
    public SpotAd() {
    }

    /**
     * Each key is read with optString or optInt and a default, so a missing key gives an empty
     * string or the listed number. If parsing throws, the exception is logged, and the fields keep
     * their initial values, except rawJson, which is assigned first.
     */
    public SpotAd(String json) {
        try {
            this.rawJson = json;
            JSONObject jsonObject = new JSONObject(json);
            this.content = jsonObject.optString("content", "");
            this.packageName = jsonObject.optString("pkg", "");
            this.iconUrl = jsonObject.optString("iconurl", "");
            this.title = jsonObject.optString("title", "");
            this.fileSize = jsonObject.optString("filesize", "");
            this.fileUrl = jsonObject.optString("fileurl", "");
            this.imageUrl = jsonObject.optString("imgurl", "");
            this.positionFlag = jsonObject.optInt("positionflag", 2);
            this.downFlag = jsonObject.optInt("downflag", 0);
            this.userFlag = jsonObject.optInt("userflag", 1);
            this.adType = jsonObject.optInt("adtype", 0);
            this.adCodeId = jsonObject.optInt("adcodeid", 0);
            this.clickUrl = jsonObject.optString("clickurl", "");
            this.token = jsonObject.optString("token", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getFileSize() {
        return this.fileSize;
    }

    public final String getFileUrl() {
        return this.fileUrl;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * Sets markFlag to 1; no method here resets it.
     */
    public final void mark() {
        this.markFlag = 1;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    /**
     * The flag can only move from false to true; no method clears it.
     */
    public final void setFlagged() {
        this.flagged = true;
    }

    public final int getAdType() {
        return this.adType;
    }

    public final int getUserFlag() {
        return this.userFlag;
    }

    public final int getDownFlag() {
        return this.downFlag;
    }

    public final int getPositionFlag() {
        return this.positionFlag;
    }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * Returns the exact text given to the constructor, even when parsing it failed; this is null
     * for the no-argument constructor.
     */
    public final String getRawJson() {
        return this.rawJson;
    }

    public final String getIconUrl() {
        return this.iconUrl;
    }
}
