/*
 * The app's start: shows BuildConfig.BASE_URL full-screen in a WebView built in code, with
 * JavaScript on, and keeps the pages it opens inside the app. The launcher, BootReceiver and
 * BootLaunchService all start it; their SINGLE_TOP and CLEAR_TOP flags hand repeats to this one.
 */
package co.lorvevel.places.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(BuildConfig.BASE_URL);
    }
}
