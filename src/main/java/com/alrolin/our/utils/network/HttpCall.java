/*
 * Holds one request for HttpRequest: method type, URL and form parameters. Only POST is defined;
 * any other methodtype, including the default 0, makes HttpRequest put the parameters in the query
 * string.
 */
package com.alrolin.our.utils.network;

import java.util.HashMap;

public class HttpCall {
    public static final int POST = 1;

    private int methodtype;
    private String url;
    private HashMap<String, String> params;

    public int getMethodtype() {
        return methodtype;
    }

    public void setMethodtype(int methodtype) {
        this.methodtype = methodtype;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
