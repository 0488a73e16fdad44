// Stand-in for the Weex SDK's module base class: the host sets the page's instance on each module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
