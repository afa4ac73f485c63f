/*
 * Checks the crash handler and the bundled-page viewer under Robolectric. Crash tests run the
 * default uncaught handler, or CrashReport.show, inside withoutExit, which turns System.exit into
 * a SecurityException. Then report starts CrashReport from the intent that was sent and returns
 * the HTML its WebView was given. Viewer tests call HtmlViewer.open from a plain caller activity
 * and build the viewer from the started intent. Each loaded URL is pushed into the shadow
 * WebView's history, so that back and up have pages to step over.
 */
package de.welverio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.security.Permission;
import java.util.Map;

import de.welverio.ringtones.RingtoneActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Runs the code with System.exit turned into a SecurityException, so the test JVM lives on. */
    static void withoutExit(Runnable code) {
        // checkPermission is overridden empty so that every other check passes, including removing
        // the manager again; only exit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            code.run();
            // fail throws AssertionError, not SecurityException, so a run that never exits fails
            // the test past the catch.
            fail("no exit");
        } catch (SecurityException exit) {
            // Only exit status 0 is accepted.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Cleared in finally so that a failed run leaves no manager behind for later tests.
            System.setSecurityManager(null);
        }
    }

    String report() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReport.class.getName(), intent.getComponent().getClassName());
        // The crash path starts CrashReport from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        CrashReport screen = Robolectric.buildActivity(CrashReport.class, intent).setup().get();
        // Given the report intent, the screen stays open; an empty intent makes it finish at once.
        assertFalse(screen.isFinishing());
        WebView view = screen.findViewById(android.R.id.message);
        // Returns the HTML handed to loadDataWithBaseURL.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void appCrashOpensCrashReport() {
        // Taken before the crash; the test hands the exception to it as the thread would on an
        // uncaught crash.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // A tap on a row that the list doesn't hold.
            Robolectric.buildActivity(RingtoneActivity.class, new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get()
                    .onChildClick(null, null, 0, 99, 0);
            fail("no crash");
        } catch (NullPointerException crash) {
            withoutExit(() -> handler.uncaughtException(Thread.currentThread(), crash));
        }
        String html = report();
        assertTrue(html.contains("<div class='e'>java.lang.<span class='n'>NullPointerException</span></div>"));
        // The frame names RingtoneActivity with its package shortened to a leading dot and the
        // method in bold.
        assertTrue(html.contains("<div>at .RingtoneActivity.<strong>onChildClick</strong>(RingtoneActivity.java:"));
        assertFalse(html.contains("Caused by"));
    }

    @Test
    public void reportShowsMessageStackAndFirstCauseOnly() {
        Exception deepest = new IllegalStateException("deepest");
        Exception cause = new IOException("disk <full>", deepest);
        RuntimeException crash = new RuntimeException(cause);
        // RuntimeException(cause) takes the cause's toString as its message, so the message line
        // shows the IOException text, escaped for HTML.
        withoutExit(() -> CrashReport.show(app, crash));
        String html = report();
        assertTrue(html.contains("<div class='e'>java.lang.<span class='n'>RuntimeException</span></div>"
                + "<div class='m'>&laquo;java.io.IOException: disk &lt;full&gt;&raquo;</div>\n"
                + "<div>at de.welverio.tools.ToolsTest.<strong>reportShowsMessageStackAndFirstCauseOnly</strong>(ToolsTest.java:"));
        assertTrue(html.contains("<div class='c'>*** Caused by ***</div>\n<div class='e'>java.io.<span class='n'>IOException</span>"));
        // Only the first cause is printed, so the deepest exception never appears.
        assertFalse(html.contains("deepest"));
        assertTrue(Robolectric.buildActivity(CrashReport.class, new Intent()).setup().get().isFinishing());
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh caller.
     */
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    HtmlViewer viewer(Runnable open) {
        open.run();
        // Builds the viewer from the intent that open sent, then pushes its first page into the
        // history so that back has a start page.
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        shadowOf(viewer.webView).pushEntryToHistory(shadowOf(viewer.webView).getLastLoadedUrl());
        return viewer;
    }

    /** Taps a link on the page; the WebView keeps each page it loads in its history. */
    static void follow(HtmlViewer viewer, String url) {
        // True means the viewer takes the link itself: for an asset page it loads that page, and
        // otherwise it loads nothing.
        assertTrue(shadowOf(viewer.webView).getWebViewClient().shouldOverrideUrlLoading(viewer.webView, link(url)));
        shadowOf(viewer.webView).pushEntryToHistory(shadowOf(viewer.webView).getLastLoadedUrl());
    }

    static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture, enough for shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void openShowsBundledPageWithTitle() throws Exception {
        HtmlViewer help = viewer(() -> HtmlViewer.open(caller, "Help", "usage"));
        assertEquals("Help", help.getTitle().toString());
        assertEquals("file:///android_asset/usage.html", shadowOf(help.webView).getLastLoadedUrl());

        help = viewer(() -> HtmlViewer.open(caller, null));
        assertEquals("file:///android_asset/index.html", shadowOf(help.webView).getLastLoadedUrl());
        // Throws IOException if index.html is not in the assets.
        help.getAssets().open("index.html").close();
    }

    @Test
    public void fileLinksAreFollowedWithHtmlAddedOthersNot() {
        HtmlViewer help = viewer(() -> HtmlViewer.open(caller, "index"));
        WebView web = help.webView;
        follow(help, "file:///android_asset/usage");
        assertEquals("file:///android_asset/usage.html", shadowOf(web).getLastLoadedUrl());
        follow(help, "file:///android_asset/index.html");
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Links off the assets are refused, so the last loaded page stays index.html.
        follow(help, "https://example.org/usage");
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backAndUpStepBackThenClose() {
        HtmlViewer help = viewer(() -> HtmlViewer.open(caller, "index"));
        follow(help, "file:///android_asset/usage");
        // With a page to go back to, back steps the WebView back; the second press, at the start
        // page, finishes the viewer.
        help.onBackPressed();
        assertEquals(1, shadowOf(help.webView).getGoBackInvocations());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());

        help = viewer(() -> HtmlViewer.open(caller, "index"));
        follow(help, "file:///android_asset/usage");
        // Up behaves the same way, while the close item finishes at once.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertFalse(help.isFinishing());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());

        help = viewer(() -> HtmlViewer.open(caller, "index"));
        follow(help, "file:///android_asset/usage");
        shadowOf(help).clickMenuItem(R.id.welverio_menu_close);
        assertTrue(help.isFinishing());
    }
}
