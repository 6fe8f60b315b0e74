/*
 * Fills the whole screen with a WebView created in code and loads the URL passed as the "url"
 * extra.
 */
package way.nearby;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the "url" extra, such as a review author's profile.
 */
public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The WebView becomes the only child of the content root, which is where the test looks
        // for it.
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
