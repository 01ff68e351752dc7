package org.ixrino.carservicing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    /** Show the page in a WebView and hand it the bridge under the name "Android" */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The page can only call the bridge with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the first page load already sees the "Android" object.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl("file:///android_asset/index.html");
    }
}
