package com.midavel.android.jscore;

/**
 * The XMLHttpRequest-like object that JS uses for requests.
 */
public interface IJsAjaxProxy {

    /**
     * As in XMLHttpRequest, open comes before setRequestHeader and send.
     */
    void open(String method, String url);

    void setListener(IJsProxyListener listener);

    void setRequestHeader(String name, String value);

    void send(Object data);

    void abort();
}
