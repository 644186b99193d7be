/*
 * Builds a list of ads from the values in the "spotad_turn" shared preferences. Each value is
 * parsed as SpotAd JSON and kept only if Util.isUsable accepts its file URL.
 */
package com.cymero.spotad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class AdStorage {
    static ArrayList loadAds(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the keys are only used to reach their values.
        Map all = context.getSharedPreferences("spotad_turn", 0).getAll();
        ArrayList ads = new ArrayList();
        Iterator it = all.keySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SpotAd spotAd = new SpotAd(String.valueOf(all.get((String) it.next())));
            if (Util.isUsable(context, spotAd.getFileUrl())) {
                ads.add(spotAd);
            }
            // at most four stored ads are returned
            if (ads.size() == 4) {
                break;
            }
        }
        return ads;
    }
}
