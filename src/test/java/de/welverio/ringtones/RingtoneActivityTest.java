/*
 * Drives RingtoneActivity under Robolectric the way a calling app and a user would: each test
 * starts it with a ringtone-picker intent, taps rows, presses buttons and menu items, and then
 * reads the title, the three selection lines, the player and the result intent. Before every test,
 * fillStore installs a new, empty MediaStoreProvider, and fill adds four sounds and sets the three
 * defaults. Tests that need OlderDevice register it in place of that store and call fill again, so
 * that the Uri fields point into it. The static helpers hold the view lookups and main-looper
 * idling that the tests share.
 */
package de.welverio.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RingtoneActivityTest {
    /**
     * RingtoneManager's type constants are bit flags (1, 4 and 2), so they combine with | into the
     * type masks used below.
     */
    static final int RINGTONE = RingtoneManager.TYPE_RINGTONE, ALARM = RingtoneManager.TYPE_ALARM,
            NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    Application app = RuntimeEnvironment.getApplication();
    MediaStoreProvider store;
    Uri bell, horn, lost, song;

    @Before
    public void fillStore() throws Exception {
        // A new provider for each test, so rows and defaults never carry over from an earlier
        // test.
        store = MediaStoreProvider.install();
        fill();
    }

    void fill() throws Exception {
        // MediaStoreProvider plays at 8 bytes a millisecond, so each 8000-byte file lasts 1000 ms,
        // which the two-second idle in the tap test outlasts.
        bell = store.add("internal", "Bell", store.soundFile("bell", 8000), RINGTONE);
        // The mask lists Horn under both alarms and notifications, so it shows in groups 1 and 2
        // but not in the ringtone group.
        horn = store.add("internal", "Horn", store.soundFile("horn", 8000), ALARM | NOTIFICATION);
        // No file is written under this name, so the store makes the player throw
        // FileNotFoundException for Lost; the snackbar test taps it for that reason.
        lost = store.add("internal", "Lost", new File(app.getFilesDir(), "missing.ogg"), ALARM);
        // On the external volume, Song shows only when the external option is on and READ is
        // granted.
        song = store.add("external", "Song", store.soundFile("song", 8000), RINGTONE);
        // setDefault copies the sound's play info to the type's alias Uri, so it must follow add;
        // the alias then plays as Bell or Horn.
        store.setDefault(RINGTONE, bell);
        store.setDefault(ALARM, horn);
        store.setDefault(NOTIFICATION, horn);
    }

    static Intent picker(int type) {
        return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views and options menu exist when the tests look.
     */
    static RingtoneActivity open(Intent intent) {
        return Robolectric.buildActivity(RingtoneActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the member names of a group, marking external ones with a star: Bell and Song give
     * "Bell;Song*;".
     */
    static String names(RingtoneActivity activity, int group) {
        StringBuilder names = new StringBuilder();
        for (RingtoneInfo info : activity.listData.getGroupByPosition(group).getMembers())
            names.append(info.name).append(info.internal ? ";" : "*;");
        return names.toString();
    }

    /** Taps an entry in the list as a user does. */
    static void tap(RingtoneActivity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        // Expanding first shows the child as a row, so that it has a flat list position to click.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Runs what the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(Activity activity, int label) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Other text on screen may hold the same word, so the tests take the last match as the
        // button.
        buttons.get(buttons.size() - 1).performClick();
    }

    static boolean playing(RingtoneActivity activity) {
        // True only when the player exists and plays and the stop button is shown, so a test
        // catches either one out of step with the other.
        return activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()
                && activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    static TextView snackbar(Activity activity) {
        // Idles first so that a snackbar shown from posted work is on screen; tests compare the
        // returned view by identity to tell a new snackbar from the one before.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    static MenuItem menuItem(Activity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    static void click(Activity activity, int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void openPickerShowsTitleGroupsAndExistingSelection() {
        RingtoneActivity activity = open(picker(ALARM)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Wake up")
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, horn));

        // A title extra replaces the type's own title.
        assertEquals("Wake up", activity.getTitle().toString());
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        // There are three groups, for ringtones, alarms and notifications in that order, as the
        // selection names show; only the group of the existing selection starts expanded.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(2));
        // With both extras set, each group starts with Default, named after its current sound, and
        // then Silent; Lost is listed although its file is missing.
        assertEquals("Default (Bell);Silent;Bell;", names(activity, 0));
        assertEquals("Default (Horn);Silent;Horn;Lost;", names(activity, 1));
        assertEquals("Default (Horn);Silent;Horn;", names(activity, 2));
        // The passed Uri is Horn's own, yet the name comes from the alarm group's Default entry,
        // while the Uri line keeps the Uri as passed and the path line gives Horn's file.
        assertEquals("Alarms / Default (Horn)", text(activity, R.id.selectionName));
        assertEquals(horn.toString(), text(activity, R.id.selectionUri));
        assertEquals(new File(app.getFilesDir(), "horn.ogg").getPath(), text(activity, R.id.selectionPath));
    }

    @Test
    public void typeMaskGivesOneTypeForTitleAndGroup() {
        RingtoneActivity activity = open(picker(ALARM | NOTIFICATION));
        // A mask yields one type: 6 (alarm and notification) gives alarm, 5 (ringtone and alarm)
        // gives ringtone, and 0 falls back to ringtone.
        assertEquals(ALARM, activity.getDefaultType(picker(ALARM | NOTIFICATION)));
        assertEquals(RINGTONE, activity.getDefaultType(picker(0)));
        assertEquals(RINGTONE, activity.getDefaultType(picker(RINGTONE | ALARM)));
        assertEquals(app.getString(R.string.title_alarm), activity.getTitle().toString());
        ExpandableListView list = activity.findViewById(R.id.expandableList);
        // With a mask and no existing Uri, no group starts expanded.
        assertFalse(list.isGroupExpanded(0) || list.isGroupExpanded(1) || list.isGroupExpanded(2));

        // An empty title counts as none, so the type's own title is shown; for a single type, its
        // group opens even without an existing Uri.
        activity = open(picker(NOTIFICATION).putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ""));
        assertEquals(app.getString(R.string.title_notification), activity.getTitle().toString());
        assertTrue(((ExpandableListView) activity.findViewById(R.id.expandableList)).isGroupExpanded(2));
    }

    @Test
    public void existingUriNullMeansSilentMissingMeansDefaultUnknownKeepsItsKind() {
        // A null existing Uri means Silent even though no Silent entry is shown, and the Uri line
        // then reads "null".
        RingtoneActivity activity = open(picker(NOTIFICATION).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null));
        assertEquals("Notifications / Silent", text(activity, R.id.selectionName));
        assertEquals("null", text(activity, R.id.selectionUri));

        // Without the extra, the type's default alias is selected and named after the sound it
        // stands for; its path line is empty because the alias is a settings Uri, not a row of the
        // store.
        activity = open(picker(ALARM));
        assertEquals("Alarms / Default (Horn)", text(activity, R.id.selectionName));
        assertEquals(RingtoneManager.getDefaultUri(ALARM).toString(), text(activity, R.id.selectionUri));
        assertEquals("", text(activity, R.id.selectionPath));

        // A 9 appended to Bell's id names no stored row, which gives the unknown-type name while
        // the Uri is kept.
        activity = open(picker(ALARM).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(bell + "9")));
        assertEquals(app.getString(R.string.type_unknown), text(activity, R.id.selectionName));
        assertEquals(bell + "9", text(activity, R.id.selectionUri));
    }

    @Test
    public void pathLineShowsFileOrWhyNot() throws Exception {
        // Registers OlderDevice under "media" in place of the store from fillStore, so fill runs
        // again to put the rows and defaults into it.
        store = Robolectric.setupContentProvider(OlderDevice.class, "media");
        fill();
        RingtoneActivity activity = open(picker(RINGTONE));
        activity.setSelection(Uri.parse(bell + "9"), "gone");
        assertEquals(app.getString(R.string.file_not_found), text(activity, R.id.selectionPath));
        // READ is not granted here, and OlderDevice refuses such external queries, which gives the
        // no-permission text.
        activity.setSelection(song, "no permission");
        assertEquals(app.getString(R.string.no_permission_filename), text(activity, R.id.selectionPath));
    }

    @Test
    public void tapSelectsAndPlaysAndStopButtonStops() {
        RingtoneActivity activity = open(picker(RINGTONE));
        // Group 0 holds only Bell here, as neither Default nor Silent is asked for.
        tap(activity, 0, 0);
        assertEquals("Ringtones / Bell", text(activity, R.id.selectionName));
        assertEquals(bell.toString(), text(activity, R.id.selectionUri));
        assertEquals(new File(app.getFilesDir(), "bell.ogg").getPath(), text(activity, R.id.selectionPath));
        assertTrue(playing(activity));

        // Kept because the stop button releases the player, after which the shadow reports END.
        MediaPlayer player = activity.mediaPlayer;
        activity.findViewById(R.id.fab).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        // A tap on the selection line plays the selected sound again.
        activity.findViewById(R.id.selection).performClick();
        assertTrue(playing(activity));
        // Bell lasts 1000 ms (8000 bytes at 8 a millisecond), so after two seconds playback has
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(playing(activity));
    }

    @Test
    public void unplayableSoundShowsSnackbarAtMostThreeTimes() {
        // Group 1 is Horn and then Lost, so child 1 is the file the player can't open.
        RingtoneActivity activity = open(picker(ALARM));
        View last = null;
        for (int i = 0; i < 3; i++) {
            tap(activity, 1, 1);
            TextView bar = snackbar(activity);
            assertEquals(app.getString(R.string.file_not_found), bar.getText().toString());
            // Each of the first three failed taps makes a new snackbar view.
            assertNotSame(last, bar);
            last = bar;
        }
        tap(activity, 1, 1);
        // The fourth failure shows no new snackbar: the view found is still the third one, and
        // nothing plays.
        assertSame(last, snackbar(activity));
        assertFalse(playing(activity));

        // The player now throws SecurityException for Horn, which the activity reports as a
        // missing permission.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, horn), new SecurityException());
        tap(activity, 1, 0);
        assertEquals(app.getString(R.string.no_permission), snackbar(activity).getText().toString());
    }

    @Test
    public void okReturnsPickAndCancelOrBackReturnNothing() {
        RingtoneActivity activity = open(picker(RINGTONE));
        tap(activity, 0, 0);
        MediaPlayer player = activity.mediaPlayer;
        // OK hands back the picked Uri and the type, finishes the activity and releases the
        // player.
        press(activity, R.string.button_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(bell, result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertEquals(RINGTONE, result.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // With Silent shown, child 0 of group 0 is Silent: the result holds the picked-Uri extra
        // with a null value, which callers read as silent.
        activity = open(picker(RINGTONE).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));
        tap(activity, 0, 0);
        press(activity, R.string.button_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertNull(shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

        activity = open(picker(RINGTONE));
        tap(activity, 0, 0);
        player = activity.mediaPlayer;
        press(activity, R.string.button_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        activity = open(picker(RINGTONE));
        tap(activity, 0, 0);
        // Back is sent as a key press, down and then up; it cancels like the Cancel button and
        // also clears the player field.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void muteItemTogglesAndMuteExtraStartsMuted() {
        // The MUTE extra starts the picker with sound off, as the item's title and icon show.
        RingtoneActivity activity = open(picker(RINGTONE).putExtra(RingtoneActivity.MUTE, true));
        MenuItem sound = menuItem(activity, R.id.menu_sound);
        assertEquals(app.getString(R.string.menu_sound_off), sound.getTitle().toString());
        assertEquals(R.drawable.sound_off, shadowOf(sound.getIcon()).getCreatedFromResId());
        // While muted, a tap selects but does not play, but a tap on the selection line still
        // plays.
        tap(activity, 0, 0);
        assertEquals("Ringtones / Bell", text(activity, R.id.selectionName));
        assertFalse(playing(activity));
        activity.findViewById(R.id.selection).performClick();
        assertTrue(playing(activity));

        // The item toggles: after one click, taps play again; after a second click, the off title
        // and icon are back.
        click(activity, R.id.menu_sound);
        assertEquals(app.getString(R.string.menu_sound_on), sound.getTitle().toString());
        assertEquals(R.drawable.sound_on, shadowOf(sound.getIcon()).getCreatedFromResId());
        tap(activity, 0, 0);
        assertTrue(playing(activity));
        click(activity, R.id.menu_sound);
        assertEquals(app.getString(R.string.menu_sound_off), sound.getTitle().toString());
        assertEquals(R.drawable.sound_off, shadowOf(sound.getIcon()).getCreatedFromResId());
    }

    @Test
    public void externalItemAsksForPermissionAndTheAnswerRebuildsTheList() {
        RingtoneActivity activity = open(picker(RINGTONE));
        MenuItem external = menuItem(activity, R.id.menu_external);
        // The external option starts unchecked and Song is left out.
        assertFalse(external.isChecked());
        assertEquals("Bell;", names(activity, 0));

        // A click stores the preference at once and asks for READ; the test answers the request
        // itself by granting READ and calling onRequestPermissionsResult.
        click(activity, R.id.menu_external);
        assertTrue(DefaultPrefs.get(app).getBoolean(RingtoneActivity.KEY_EXTERNAL, false));
        assertEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(READ);
        activity.onRequestPermissionsResult(0, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(external.isChecked());
        // The granted answer rebuilds the list with the external Song after Bell, and its row can
        // be picked.
        assertEquals("Bell;Song*;", names(activity, 0));
        tap(activity, 0, 1);
        assertEquals(song.toString(), text(activity, R.id.selectionUri));

        // A second click clears the preference and drops Song at once, though READ is still
        // granted.
        click(activity, R.id.menu_external);
        assertFalse(DefaultPrefs.get(app).getBoolean(RingtoneActivity.KEY_EXTERNAL, true));
        assertEquals("Bell;", names(activity, 0));
    }

    @Test
    public void deniedPermissionShowsSnackbarAndClearsTheMark() {
        RingtoneActivity activity = open(picker(RINGTONE));
        click(activity, R.id.menu_external);
        shadowOf(app).denyPermissions(READ);
        // A denial unchecks the item, shows the no-permission snackbar and keeps the list to
        // internal sounds.
        activity.onRequestPermissionsResult(0, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(menuItem(activity, R.id.menu_external).isChecked());
        assertEquals(app.getString(R.string.no_permission), snackbar(activity).getText().toString());
        assertEquals("Bell;", names(activity, 0));
    }

    @Test
    public void includeExternalNeedsPreferenceAndPermission() {
        // The preference is not set yet and counts as on, so only the permission decides: false,
        // then true once READ is granted; an explicit false turns it off again.
        assertFalse(RingtoneActivity.includeExternal(app));
        shadowOf(app).grantPermissions(READ);
        assertTrue(RingtoneActivity.includeExternal(app));
        DefaultPrefs.get(app).edit().putBoolean(RingtoneActivity.KEY_EXTERNAL, false).commit();
        assertFalse(RingtoneActivity.includeExternal(app));
    }

    @Test
    public void findUriMatchesFirstEntryAndSilentOnlyForNull() {
        shadowOf(app).grantPermissions(READ);
        // Builds the list data without an activity; findUri gives {group, child} of the first
        // entry that holds the Uri.
        RingtoneInfo.Data data = new RingtoneInfo.DataBuilder(app).build();
        // Horn is in groups 1 and 2, and the first match, group 1, wins; Song is found because
        // READ is granted and the preference is unset.
        assertEquals("[1, 0]", Arrays.toString(data.findUri(horn)));
        assertEquals("[0, 1]", Arrays.toString(data.findUri(song)));
        // null matches nothing unless Silent is shown, and then it matches the first entry of
        // group 0.
        assertNull(data.findUri(null));
        assertNull(data.findUri(Uri.parse(horn + "0")));
        data = new RingtoneInfo.DataBuilder(app).setShowSilent(true).build();
        assertEquals("[0, 0]", Arrays.toString(data.findUri(null)));
    }

    /**
     * A device whose RingtoneManager leaves external sounds out, so that the app asks the store
     * itself, and whose store refuses external rows to an app without storage permission.
     */
    public static class OlderDevice extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // For the external volume, a query with four columns gets selection "0", which matches
            // no row, as the class comment says of the device's RingtoneManager; any other
            // external query throws without storage permission.
            if (uri.toString().startsWith("content://media/external/")) {
                if (projection.length == 4)
                    return super.query(uri, projection, "0", null, sortOrder);
                if (!TheApplication.hasStoragePermission(getContext()))
                    throw new SecurityException("storage permission needed");
            }
            // Internal queries, and external ones that pass, go to the store unchanged.
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void externalSoundsFromTheStoreKeepTheirUri() throws Exception {
        // OlderDevice again, now with READ granted, so external sounds come only from the app's
        // own query of the store.
        store = Robolectric.setupContentProvider(OlderDevice.class, "media");
        fill();
        shadowOf(app).grantPermissions(READ);
        RingtoneActivity activity = open(picker(RINGTONE).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, song));
        assertEquals("Bell;Song*;", names(activity, 0));
        assertEquals("Ringtones / Song", text(activity, R.id.selectionName));
        assertEquals(song, activity.listData.getMember(0, 1).uri);
        assertEquals(new File(app.getFilesDir(), "song.ogg").getPath(), text(activity, R.id.selectionPath));
    }
}
