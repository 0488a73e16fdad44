// Stand-in for the Weex SDK's page instance (the Weex SDK is not served by any registry here):
// only what the module calls, the Android Context that the page runs in.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
