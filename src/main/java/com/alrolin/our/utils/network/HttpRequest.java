/*
 * Parameters are URL-encoded once as a form and used as the POST body or, for any other method
 * type, as the query string. The reply is read whole as UTF-8, and callers get it by overriding
 * onResponse.
 */
package com.alrolin.our.utils.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs an HttpCall in the background and hands the response body to onResponse on the main
 * thread. A failed request gives an empty body, never null.
 */
public class HttpRequest extends AsyncTask<HttpCall, String, String> {

    @Override
    protected String doInBackground(HttpCall... calls) {
        // Only the first call passed to execute is used.
        HttpCall call = calls[0];
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (call.getParams() != null) {
                for (Map.Entry<String, String> param : call.getParams().entrySet()) {
                    if (form.length() > 0) form.append('&');
                    // Each pair is encoded as UTF-8, e.g. key q with value "a b" gives q=a+b;
                    // HashMap order decides the order of the pairs.
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            String url = call.getUrl();
            if (call.getMethodtype() != HttpCall.POST && form.length() > 0) {
                // Uses & when the URL already has a query, and ? otherwise.
                url += (url.contains("?") ? "&" : "?") + form;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s for connecting and for each read; a timeout throws and ends in the empty
            // result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (call.getMethodtype() == HttpCall.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws here for an error status such as 404, so those replies also
            // give the empty body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("HttpRequest", "request failed: " + call.getUrl(), e);
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        onResponse(response);
    }

    /**
     * Does nothing here; a subclass overrides it to use the body on the main thread.
     */
    public void onResponse(String response) {
    }
}
