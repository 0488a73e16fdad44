// Stand-in for the Weex SDK's callback into JavaScript: the host hands the result on to the page.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
