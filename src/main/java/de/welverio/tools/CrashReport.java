/*
 * Turns an uncaught exception into an HTML report and shows it in a separate activity.
 * registerForUncaughtExceptions installs a default handler that calls show. show renders the
 * exception and, if present, its direct cause through appendException and appendStack, sends the
 * finished page to CrashReport as an intent extra, and then exits the process. onCreate loads that
 * extra into a WebView, and closing the report finishes the activity and removes its task.
 */
package de.welverio.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

// usage:
//   - add CrashReport as set-up activity to your manifest
//   - call CrashReport.registerForUncaughtExceptions from your activiy's onCreate()
//
// Displays a stack trace in case your app crashes to make bug-fixing easier.

public class CrashReport extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the HTML extra there is nothing to show, so the activity closes itself, for
        // example when it is launched other than through show.
        if (intent == null || !intent.hasExtra(Intent.EXTRA_HTML_TEXT)) {
            finish();
            return;
        }

        setContentView(R.layout.welverio_crashreport);

        WebView webView = findViewById(android.R.id.message);
        // A layout without a WebView under android.R.id.message also ends the activity rather than
        // failing on a null view.
        if(webView == null) {
            finish();
            return;
        }

        // Built-in zoom lets the user scale the very wide, unwrapped page to see whole frames.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadDataWithBaseURL(null, intent.getStringExtra(Intent.EXTRA_HTML_TEXT), "text/html", "UTF-8", null);
    }

    @Override
    public void finish() {
        // Every finish, including the early exits in onCreate and the back key, also removes the
        // task, so the crash screen does not linger in recent apps.
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The handler holds the given context for the rest of the process and replaces any earlier
     * default handler without chaining to it.
     */
    public static void registerForUncaughtExceptions(final Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CrashReport.show(context, e);
            }
        });
    }

    public static void show(final Context context, Throwable e) {
        // Clearing the default handler first keeps a further uncaught exception from being routed
        // into show again.
        Thread.setDefaultUncaughtExceptionHandler(null);
        e.printStackTrace();

        String currentPkg = context.getApplicationInfo().packageName;
        StringBuilder builder = new StringBuilder();
        builder.append("<html><head><style>");
        builder.append("body { width: 1000em; font-size: 16px; }"); // ensure no line breaks
        builder.append("div { padding-bottom: 1ex; padding-left: 0em; }");
        builder.append("div.e, div.m { font-size: 120%; padding-left: 0em; font-weight: bold; }");
        builder.append("div.e .n { color:darkred; }"); // Exception name
        builder.append("div.c { font-size: 120%; font-weight: bold; font-style: italic; }");
        builder.append("</style></head><body>");

        builder.append("<div class='c'>*** Unhandled exception ***</div>\n");
        appendException(builder, e);
        appendStack(builder, e.getStackTrace(), currentPkg);
        // Only one level of cause is reported; a cause of the cause is dropped.
        e = e.getCause();

        if (e != null) {
            builder.append("<div class='c'>*** Caused by ***</div>\n");
            appendException(builder, e);
            appendStack(builder, e.getStackTrace(), currentPkg);
        }

        builder.append("</body></html>");

        Intent intent = new Intent(context, CrashReport.class);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, builder.toString());
        // This flag is required when context is not an Activity, for example the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        // The HTML travels inside the intent, so the report does not depend on any state of the
        // process that is exiting here.
        System.exit(0);
    }

    private static void appendException(StringBuilder builder, Throwable e) {
        String name = e.getClass().getName();
        String simpleName = e.getClass().getSimpleName();
        // For example, "java.lang.IllegalStateException" becomes "java.lang.<span
        // class='n'>IllegalStateException</span>", so only the simple name is coloured dark red.
        name = name.replace(simpleName, "<span class='n'>" + simpleName + "</span>");

        builder.append("<div class='e'>");
        builder.append(name);
        builder.append("</div>");
        builder.append("<div class='m'>&laquo;");
        // The message is escaped for HTML and prints "null" when absent.
        builder.append(TextUtils.htmlEncode(String.valueOf(e.getMessage())));
        builder.append("&raquo;</div>\n");
    }

    private static void appendStack(StringBuilder builder, StackTraceElement[] stackTrace, String currentPkg) {
        for (StackTraceElement stack : stackTrace) {
            builder.append("<div>at ");
            String frame = stack.getClassName();
            // With package "de.welverio.app", the class "de.welverio.app.MainActivity" is shown as
            // ".MainActivity"; classes from other packages stay unchanged.
            if(frame.contains(currentPkg)) {
                builder.append(frame.replace(currentPkg, ""));
            } else {
                builder.append(frame);
            }

            builder.append(".<strong>");
            builder.append(stack.getMethodName());
            builder.append("</strong>(");
            // A missing file name is appended as "null", and the line number is negative when it
            // is unknown.
            builder.append(stack.getFileName());
            builder.append(":");
            builder.append(stack.getLineNumber());
            builder.append(")");
            builder.append("</div>\n");
        }
    }
}
