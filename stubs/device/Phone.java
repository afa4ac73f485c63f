/*
 * The start, standing in for the phone and the app that asks for a sound: fills the stand-in media
 * store, sends the picker intent with the extras given as -D properties, prints the screen as text
 * and saves it as target/picker.png. With -Dpick="Group / Name" it taps that entry, presses OK and
 * prints what the calling app gets back. README.md gives the command.
 */
package device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import de.welverio.ringtones.R;
import de.welverio.ringtones.RingtoneActivity;
import de.welverio.ringtones.RingtoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as one Robolectric test with native graphics, so drawing the decor view gives real pixels
 * for the PNG; the picker is built directly from the intent instead of being started for a result
 * by another app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final int RINGTONE = RingtoneManager.TYPE_RINGTONE, ALARM = RingtoneManager.TYPE_ALARM,
            NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;

    @Test
    public void start() throws Exception {
        CloseGuard.setEnabled(false); // SortCursor.close() misses super.close(): no leak to report
        Application app = RuntimeEnvironment.getApplication();
        // The storage permission is granted outright here, while a real phone from Android 6 on
        // asks the user at run time.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreProvider store = MediaStoreProvider.install();
        store.setDefault(RINGTONE, store.add("internal", "Bell", store.soundFile("bell", 16000), RINGTONE));
        store.add("internal", "Chime", store.soundFile("chime", 8000), RINGTONE | NOTIFICATION);
        store.setDefault(ALARM, store.add("internal", "Rooster", store.soundFile("rooster", 24000), ALARM));
        store.add("internal", "Beep", store.soundFile("beep", 4000), ALARM);
        store.setDefault(NOTIFICATION, store.add("internal", "Ping", store.soundFile("ping", 2000), NOTIFICATION));
        store.add("external", "My song", store.soundFile("song", 80000), RINGTONE | ALARM);
        store.add("external", "Whistle", store.soundFile("whistle", 3000), NOTIFICATION);

        String type = System.getProperty("type", "ringtone");
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type.equals("alarm") ? ALARM
                        : type.equals("notification") ? NOTIFICATION : type.equals("ringtone") ? RINGTONE : Integer.parseInt(type))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, Boolean.getBoolean("default"))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, Boolean.getBoolean("silent"))
                .putExtra(RingtoneActivity.MUTE, Boolean.getBoolean("mute"));
        if (System.getProperty("title") != null)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, System.getProperty("title"));
        String existing = System.getProperty("existing");
        if (existing != null)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing.equals("null") ? null : Uri.parse(existing));
        // setup() runs create, start and resume at once, where a real phone starts the activity
        // asynchronously.
        Activity activity = Robolectric.buildActivity(RingtoneActivity.class, intent).setup().get();
        print(activity);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/picker.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/picker.png");

        String pick = System.getProperty("pick");
        if (pick == null)
            return;
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (pick.equals(adapter.getGroup(g) + " / " + ((RingtoneInfo) adapter.getChild(g, c)).name)) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, adapter.getChildId(g, c));
                    System.out.println("Tapped " + pick + ": " + text(activity, R.id.selectionName));
                }
        ArrayList<View> ok = new ArrayList<>();
        screen.findViewsWithText(ok, activity.getString(R.string.button_ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(ok.size() - 1).performClick(); // the button comes after any text that holds the word
        // A real calling app would get this result in onActivityResult; here it is read straight
        // off the activity's shadow.
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("Result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + ", picked Uri: " + (result == null ? "-" : result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void print(Activity activity) {
        System.out.println("Title: " + activity.getTitle());
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println((list.isGroupExpanded(g) ? "[-] " : "[+] ") + adapter.getGroup(g));
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                System.out.println("      " + ((RingtoneInfo) adapter.getChild(g, c)).name);
        }
        System.out.println("Selection: " + text(activity, R.id.selectionName));
        System.out.println("      " + text(activity, R.id.selectionUri));
        System.out.println("      " + text(activity, R.id.selectionPath));
    }
}
