/*
 * Clears the Volley response cache of the request queue built by DmmRequestHolder. If building
 * that queue throws, the error is printed and the cache is null, so removeAllCache then does
 * nothing.
 */
package com.galratix.asdk.core.anystore.util;

import com.galratix.asdk.core.store.DmmRequestHolder;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;

public class VolleyCacheUtil {

    private static Cache getCache(){
        RequestQueue requestQueue = null;
        try {
            requestQueue = DmmRequestHolder.newRequestQueue(null);
        }catch (Throwable e){
            e.printStackTrace();
        }
        if(requestQueue != null) {
            return requestQueue.getCache();
        }
        return null;
    }


    public static void removeAllCache(){
        Cache cache = getCache();
        if(cache != null){
            cache.clear();
        }
    }

}
