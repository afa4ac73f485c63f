/*
 * Stand-in for the device under Robolectric, which has none of these: the media store (a content
 * provider for authority "media" over an in-memory SQLite table of audio rows), the default sounds
 * in Settings.System, and the player, which plays a stored sound whose file it can read.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a new, empty store as the device's media provider. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT,"
                + " _data TEXT, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER)");
        return true;
    }

    /**
     * Stores a sound on the volume "internal" or "external", listed for the RingtoneManager types
     * in the bitmask. The player plays it while its file can be read, at 8 bytes a millisecond.
     */
    public Uri add(String volume, String title, File file, int types) {
        ContentValues values = new ContentValues();
        values.put("volume", volume);
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("_data", file.getPath());
        values.put("is_ringtone", (types & RingtoneManager.TYPE_RINGTONE) != 0 ? 1 : 0);
        values.put("is_alarm", (types & RingtoneManager.TYPE_ALARM) != 0 ? 1 : 0);
        values.put("is_notification", (types & RingtoneManager.TYPE_NOTIFICATION) != 0 ? 1 : 0);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume), db.insert("audio", null, values));
        DataSource source = DataSource.toDataSource(getContext(), uri);
        if (file.canRead())
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (file.length() / 8), 0));
        else
            ShadowMediaPlayer.addException(source, new FileNotFoundException(file.getPath()));
        return uri;
    }

    /** Writes a sound file of the given length to the app's files. */
    public File soundFile(String name, int bytes) throws IOException {
        File file = new File(getContext().getFilesDir(), name + ".ogg");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(bytes);
        }
        return file;
    }

    /** Makes the sound the default of the type; the player plays the type's alias as that sound. */
    public void setDefault(int type, Uri uri) {
        // The alias, content://settings/system/NAME, names the setting that holds the default.
        Uri alias = RingtoneManager.getDefaultUri(type);
        Settings.System.putString(getContext().getContentResolver(), alias.getLastPathSegment(), uri.toString());
        ShadowMediaPlayer.MediaInfo info = ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(getContext(), uri));
        if (info != null)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), alias), info);
    }

    /** Answers content://media/VOLUME/audio/media[/ID] with the projection, selection and order as given. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        args.add(path.get(0));
        String where = "volume=?";
        if (path.size() > 3) {
            where += " AND _id=?";
            args.add(path.get(3));
        }
        if (selection != null)
            where += " AND (" + selection + ")";
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
