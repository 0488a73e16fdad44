// Stand-in for the Weex SDK's callback into JavaScript: the host hands the result on to the page.
// invoke is the callback's last call, after which the page lets it go; invokeAndKeepAlive keeps it
// for more results. A host that keeps every callback needs only invoke.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
