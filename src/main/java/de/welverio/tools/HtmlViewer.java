/*
 * Shows local HTML pages in a WebView activity with history-aware back navigation. open passes a
 * page name and an optional title as extras. onCreate falls back to the "index" page, formats the
 * page into a URL template string resource and loads it. On Android N and later, a WebViewClient
 * keeps link navigation inside the viewer, following only file links and adding a missing ".html"
 * suffix. The up arrow steps back through the WebView history, while the close menu item finishes
 * the activity directly.
 */
package de.welverio.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

// Usage:
//   - add HtmlViewer to AndroidManifest.xml
//   - call HtmlViewer.open from your code to display the start page (or other pages)

public class HtmlViewer extends AppCompatActivity {

    /**
     * These extra keys are shared by open, which writes them, and onCreate, which reads them.
     */
    public static final String STARTPAGE = "startpage";
    public static final String TITLE = "title";
    private static final String DEFAULT_STARTPAGE = "index";
    private static final String TAG = HtmlViewer.class.getSimpleName();
    /**
     * This field is assigned in onCreate and read by onBackPressed, so back handling relies on
     * onCreate having run.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welverio_htmlviewer);
        webView = findViewById(R.id.webview);

        String page = null;
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra(STARTPAGE);
            String title = intent.getStringExtra(TITLE);
            // A missing or empty title leaves the activity's own title in place.
            if (!TextUtils.isEmpty(title)) {
                this.setTitle(title);
            }
        }

        if (TextUtils.isEmpty(page)) {
            page = DEFAULT_STARTPAGE;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On older versions no client is set, and the WebView's default link handling applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    if (request != null && request.getUrl() != null && request.getUrl().getScheme() != null) {
                        // Links with any scheme other than file are not loaded at all, because the
                        // method returns true for every request.
                        if (request.getUrl().getScheme().equals("file")) {
                            String url = request.getUrl().toString();
                            String path = request.getUrl().getPath();
                            if (!path.endsWith(".html")) {
                                url = request.getUrl().buildUpon().path(path + ".html").build().toString();
                            }

                            v.loadUrl(url);
                        }
                    }

                    // Returning true stops the WebView from loading the request itself, so only
                    // the loadUrl call above navigates.
                    return true;
                }
            });
        }

        // The page name is a format argument of the string resource, so the template decides the
        // URL's location and extension.
        String url = getString(R.string.welverio_htmlviewer_template, page);
        webView.loadUrl(url);
    }

    /**
     * This overload sets no title extra, so the activity keeps its default title.
     */
    public static void open(Context caller, String page) {
        Intent intent = new Intent(caller, HtmlViewer.class);
        intent.putExtra(STARTPAGE, page);
        caller.startActivity(intent);
    }

    public static void open(Context caller, String title, String page) {
        Intent intent = new Intent(caller, HtmlViewer.class);
        intent.putExtra(STARTPAGE, page);
        intent.putExtra(TITLE, title);
        caller.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.welverio_htmlviewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate acts like back, stepping through page history before
        // closing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.welverio_menu_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
