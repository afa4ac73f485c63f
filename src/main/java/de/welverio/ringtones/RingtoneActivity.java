/*
 * A ringtone picker screen. It reads the picker extras from the launching intent, builds grouped
 * sound data through RingtoneInfo.DataBuilder, shows that data in an expandable list and marks the
 * incoming URI as the current selection. A list click updates the selection and previews it with a
 * single MediaPlayer, and the floating stop button is visible only while that player runs. The OK
 * button returns the selection with RESULT_OK; every other exit keeps the RESULT_CANCELED set in
 * onCreate. The options menu mutes list previews and switches external-storage sounds on or off,
 * and switching them on may need a permission request before the list is rebuilt.
 */
package de.welverio.ringtones;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

public class RingtoneActivity extends AppCompatActivity implements ExpandableListView.OnGroupExpandListener,
                                   ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = RingtoneActivity.class.getSimpleName();

    /**
     * Boolean intent extra. When it is true, clicking a list entry selects the sound without
     * previewing it.
     */
    public static final String MUTE = "mute";
    /**
     * Preference key for listing external-storage sounds. A missing value counts as enabled.
     */
    public static final String KEY_EXTERNAL = "external";

    TextView selectionNameView;
    TextView selectionPathView;
    TextView selectionUriView;
    ExpandableListView listView;
    MediaPlayer mediaPlayer = null;
    /**
     * Every preview is tagged as a ringtone sound of the sonification kind.
     */
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    FloatingActionButton stopButton;
    /**
     * These count how often each snackbar was requested. Each kind is shown at most three times
     * per activity instance.
     */
    int snackbarPermissionCount = 0;
    int snackbarFileCount = 0;
    Adapter adapter;
    RingtoneInfo.Data listData = null;
    boolean isSilentPicker = false;
    MenuItem menuExternal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);
        // The cancel result is preset so that any exit other than the OK button reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        setDefaultTitle(intent);

        selectionPathView = findViewById(R.id.selectionPath);
        selectionNameView = findViewById(R.id.selectionName);
        selectionUriView = findViewById(R.id.selectionUri);
        findViewById(R.id.selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSelection(true);
            }
        });
        stopButton = findViewById(R.id.fab);

        isSilentPicker = intent.getBooleanExtra(MUTE, false);

        listView = findViewById(R.id.expandableList);
        listView.setOnGroupExpandListener(this);
        listView.setOnGroupCollapseListener(this);
        listView.setOnChildClickListener(this);

        // buildData writes into listView and the selection views, so those views must be found
        // first.
        buildData();
    }

    /**
     * Reduces the type extra, which may combine several type bits, to one type. It checks
     * ringtone, then alarm, then notification. Alarm plus notification yields alarm, and a value
     * with none of these bits yields ringtone.
     */
    int getDefaultType(Intent intent) {
        int type = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Pick the first type bit that is set
        if ((type & RingtoneManager.TYPE_RINGTONE) != 0)
            return RingtoneManager.TYPE_RINGTONE;
        if ((type & RingtoneManager.TYPE_ALARM) != 0)
            return RingtoneManager.TYPE_ALARM;
        if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0)
            return RingtoneManager.TYPE_NOTIFICATION;
        // If no suitable ringtone type was found, return default
        return RingtoneManager.TYPE_RINGTONE;
    }

    void setDefaultTitle(Intent intent) {
        String title = intent.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE);
        // When no title extra is given, the title comes from the single type chosen by
        // getDefaultType.
        if (TextUtils.isEmpty(title)) {
            int type = getDefaultType(intent);
            if (type == RingtoneManager.TYPE_RINGTONE)
                setTitle(R.string.title_ringtone);
            else if (type == RingtoneManager.TYPE_ALARM)
                setTitle(R.string.title_alarm);
            else if (type == RingtoneManager.TYPE_NOTIFICATION)
                setTitle(R.string.title_notification);
        }
        else {
            setTitle(title);
        }
    }

    /**
     * An existing-URI extra is used even when it holds null, which means the current choice is
     * silent. Without that extra, the type's settings default URI is used.
     */
    Uri getDefaultUri(Intent intent) {
        if (intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
            return intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        return RingtoneManager.getDefaultUri(getDefaultType(intent));
    }

    void buildData() {
        Intent intent = getIntent();
        int type = intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        int defaultType = getDefaultType(intent);
        // Only a single-type extra picks a group to expand. With alarm plus notification,
        // defaultType is alarm, which differs from the raw value, so the mask becomes 0 and all
        // groups start collapsed.
        if (type != defaultType) {
            type = 0;
        }

        listData = new RingtoneInfo.DataBuilder(this)
                        .setInitiallyExpanded(type)
                        .setShowDefault(intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false))
                        .setShowSilent(intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false))
                        .build();
        adapter = new Adapter(listData);
        listView.setAdapter(adapter);
        // The builder only marks groups as expanded, so the view has to expand each marked group
        // itself.
        for (int i = 0; i < listData.getGroupCount(); ++i) {
            if (listData.getGroupByPosition(i).isExpanded())
                listView.expandGroup(i);
        }

        Uri uri = getDefaultUri(intent);
        // A null URI means silent. It is labeled under the default type's group, which exists
        // because the builder creates a group for every type.
        if (uri == null) {
            setSelection(uri, listData.getGroupTitle(listData.getGroupByType(defaultType).position) +
                    " / " + getString(R.string.type_nosound_silent));
        }
        else {
            int[] idx = listData.findUri(uri);
            if (idx == null) {
                String name = getString(R.string.type_unknown);
                String uriString = uri.toString();
                if (uriString.startsWith("content://settings/system/")) {
                    if (uriString.contains("ringtone"))
                        name = getString(R.string.type_ringtone);
                    else if (uriString.contains("alarm"))
                        name = getString(R.string.type_alarm);
                    else if (uriString.contains("notification"))
                        name = getString(R.string.type_notification);
                }
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                if (ringtone != null)
                    name = name + " / " + ringtone.getTitle(this);
                setSelection(uri, name);
            }
            else {
                RingtoneInfo info = listData.getMember(idx[0], idx[1]);
                setSelection(uri, listData.getGroupTitle(idx[0]) + " / " + info.name);
            }
        }
    }

    /**
     * Expansion is mirrored into the group data, but buildData rebuilds groups from the intent, so
     * the user's expansions are lost after a rebuild.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        listData.getGroupByPosition(groupPosition).setIsExpanded(true);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        listData.getGroupByPosition(groupPosition).setIsExpanded(false);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // The selection label is the group title and the entry name joined by " / ", in the same
        // format buildData uses.
        RingtoneInfo info = listData.getMember(groupPosition, childPosition);
        setSelection(info.uri, listData.getGroupTitle(groupPosition) + " / " + info.name);
        playSelection(false);
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Null stands for silent. This is the value the OK button returns.
     */
    Uri selectedUri = null;

    /**
     * Shows the name, the URI and a file path. Settings aliases have no file, so their path is
     * left blank. Other URIs are looked up through the media DATA column.
     */
    void setSelection(Uri uri, String name) {
        selectionNameView.setText(name);
        selectedUri = uri;
        if (selectedUri == null) {
            selectionUriView.setText("null");
            selectionPathView.setText("null");
        }
        else {
            selectionUriView.setText(selectedUri.toString());
            if (selectedUri.toString().startsWith("content://settings/system/")) {
                selectionPathView.setText("");
            }
            else {
                try (Cursor c = getContentResolver().query(selectedUri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                    // A null or empty cursor means no row matches the URI, so the file counts as
                    // not found.
                    if (c != null && c.getCount() != 0) {
                        c.moveToFirst();
                        selectionPathView.setText(c.getString(0));
                    }
                    else {
                        selectionPathView.setText(R.string.file_not_found);
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                    selectionPathView.setText(R.string.no_permission_filename);
                }
            }
        }
    }

    /**
     * Any current preview is stopped first, so at most one MediaPlayer exists. Nothing plays for
     * silent. A list click while muted only stops playback, while a tap on the selection panel
     * passes true and plays anyway.
     */
    void playSelection(boolean playWhileSilent) {
        stopPlaying();
        if (selectedUri == null)
            return;
        if (!playWhileSilent && isSilentPicker)
            return;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, selectedUri);
            mediaPlayer.setAudioAttributes(audioAttributes);
            // prepare is synchronous, so start only ever runs on a player that is ready.
            mediaPlayer.prepare();
            // When playback ends on its own, the player is released and the stop button hidden.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            mediaPlayer.start();
            stopButton.setVisibility(View.VISIBLE);
        } catch (IOException ex) {
            stopPlaying();
            showFileNotFoundSnackbar();
        } catch (SecurityException ex) {
            stopPlaying();
            showNoPermissionSnackbar();
        }
    }

    /**
     * Works even when no player exists and always hides the stop button. The completion listener
     * is cleared before reset and release so it cannot fire during teardown.
     */
    void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopButton.setVisibility(View.GONE);
    }

    public void onClickStop(View view) {
        stopPlaying();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every exit path comes here; finishAndRemoveTask also drops the task from recents. A screen
     * that the system destroys, for example on rotation, stops playback in onDestroy.
     */
    @Override
    public void finish() {
        stopPlaying();
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that does not pass through finish.
        stopPlaying();
        super.onDestroy();
    }

    /**
     * Puts the selection, possibly null for silent, into the launching intent under the picked-URI
     * extra and returns that intent as the OK result.
     */
    public void onClickButton1(View view) {
        Intent intent = getIntent();
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, selectedUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Leaves the preset RESULT_CANCELED in place.
     */
    public void onClickButton2(View view) {
        finish();
    }

    /**
     * Serves the Data passed in. buildData installs a new Adapter rather than changing this one.
     */
    class Adapter extends BaseExpandableListAdapter {
        private RingtoneInfo.Data data;

        Adapter(RingtoneInfo.Data d) {
            super();
            data = d;
        }

        private Context getContext() {
            return RingtoneActivity.this;
        }

        @Override
        public int getGroupCount() {
            return data.getGroupCount();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return data.getGroupByPosition(groupPosition).getMembers().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return data.getGroupTitle(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data.getMember(groupPosition, childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Packs the group position into the high 32 bits and the child position into the low bits.
         * Group 1, child 5 gives 4294967296 + 5 = 4294967301.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((long) groupPosition << 32) + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // The ids are positions, so they change whenever the data is rebuilt.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String group = (String) getGroup(groupPosition);
            // Recycled views are reused, and a new view is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                                                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_group, null);
            }
            TextView item = convertView.findViewById(R.id.listTitle);
            item.setTypeface(null, Typeface.BOLD);
            item.setText(group);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            RingtoneInfo info = (RingtoneInfo) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                                                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item, null);
            }
            TextView txt = convertView.findViewById(R.id.expandedListItem);
            txt.setText(info.name);
            // Sounds from the internal volume, and the silent entry, are shown in normal type. All
            // others are shown in italics.
            if (info.internal)
                txt.setTypeface(null, Typeface.NORMAL);
            else
                txt.setTypeface(null, Typeface.ITALIC);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * True only when the saved toggle is on (defaulting to on) and storage permission is currently
     * granted.
     */
    static public boolean includeExternal(Context context) {
        return DefaultPrefs.get(context).getBoolean(KEY_EXTERNAL, true) && TheApplication.hasStoragePermission(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sound, menu);
        // Menu items are taken by index: the code treats item 0 as the sound toggle and item 1 as
        // the external toggle.
        if (isSilentPicker) {
            menu.getItem(0).setIcon(R.drawable.sound_off);
            menu.getItem(0).setTitle(R.string.menu_sound_off);
        }
        menuExternal = menu.getItem(1);
        menuExternal.setChecked(includeExternal(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sound) {
            // Muting only affects list-click previews. A tap on the selection panel still plays.
            isSilentPicker = !isSilentPicker;
            if (isSilentPicker) {
                item.setIcon(R.drawable.sound_off);
                item.setTitle(R.string.menu_sound_off);
            } else {
                item.setIcon(R.drawable.sound_on);
                item.setTitle(R.string.menu_sound_on);
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_external) {
            // The checkbox is flipped by hand, and the new state is saved even before permission
            // is known.
            item.setChecked(!item.isChecked());
            DefaultPrefs.get(this).edit().putBoolean(KEY_EXTERNAL, item.isChecked()).apply();
            // When the option is turned on without permission, the rebuild waits for
            // onRequestPermissionsResult. In every other case the list is rebuilt at once.
            if (item.isChecked() && !TheApplication.hasStoragePermission(this)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                buildData();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only the first storage-permission entry is handled. The checkbox follows the grant and
        // the list is rebuilt either way. After a denial, includeExternal returns false even
        // though the saved preference stays true.
        for (int i = 0; i < permissions.length; ++i) {
            String perm = permissions[i];
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(perm)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showNoPermissionSnackbar();
                }
                if (menuExternal != null) {
                    menuExternal.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                buildData();
                return;
            }
        }
    }

    void showNoPermissionSnackbar() {
        // The counter is post-incremented, so calls made at counts 0, 1 and 2 show the message and
        // later calls show nothing.
        if (snackbarPermissionCount++ < 3) {
            Snackbar.make(findViewById(android.R.id.content), R.string.no_permission, Snackbar.LENGTH_LONG).show();
        }
    }

    void showFileNotFoundSnackbar() {
        if (snackbarFileCount++ < 3) {
            Snackbar.make(findViewById(android.R.id.content), R.string.file_not_found, Snackbar.LENGTH_LONG).show();
        }
    }
}
