package com.tencent.ysdk.api;

import android.util.Log;

/**
 * Stand-in for Tencent's YSDK sign-in SDK, which no registry here serves and which is not rebuilt.
 * It holds only the member the splash calls.
 */
public class YSDKApi {
    public static void init(boolean debug) {
        Log.i("YSDKApi", "init (stand-in), debug=" + debug);
    }
}
