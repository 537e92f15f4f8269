/*
 * Shows a page in a WebView by posting Global.webviewPostData to Global.webviewString, both of
 * which the launching activity sets before it starts this one.
 */
package com.alrolin.our.controller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alrolin.our.Global;
import com.alrolin.rose.R;

public class WebViewActivity extends AppCompatActivity {
    private WebView webViewLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webViewLogin = findViewById(R.id.web_view_log);
        showWebView();
    }

    private void showWebView() {
        // With an empty address nothing is loaded and the view stays blank.
        if (!Global.webviewString.equals("")) {

            // Allows parent views to intercept touches again; returning false leaves normal
            // handling to the WebView.
            webViewLogin.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WebView webView = (WebView) v;
                    webView.requestDisallowInterceptTouchEvent(false);
                    return false;
                }

            });

            WebSettings settings = webViewLogin.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            // getBytes uses the platform default charset; the body built in LoginActivity is
            // percent-encoded, so it stays plain ASCII.
            webViewLogin.postUrl(Global.webviewString, Global.webviewPostData.getBytes());
        }
    }
}
