/*
 * Models one selectable sound (its name, content URI and internal flag) and builds the grouped
 * data behind the picker list. DataBuilder.build creates one Group per type in the order ringtone,
 * alarm, notification. Each group optionally starts with a default entry and a silent entry, then
 * lists internal sounds from RingtoneManager and then, if the external option is on, external
 * ones. Data keeps the groups by list position and maps positions, titles and URIs back to
 * entries. Each Group records its own position so that findUri can report it.
 */
package de.welverio.ringtones;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class RingtoneInfo {
    private static final String TAG = RingtoneInfo.class.getSimpleName();

    public static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    public static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    public static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;

    public String name;
    public Uri uri;
    /**
     * True for entries with a null URI or path and for sounds on the internal media volume. The
     * list shows every other entry in italics.
     */
    public boolean internal;

    boolean isInternal() {
        return internal;
    }

    RingtoneInfo(Uri u, String n) {
        uri = u;
        name = n;
        if (u == null || u.getPath() == null) {
            internal = true;
        }
        else {
            internal = u.getPath().startsWith("/internal/");
        }
    }

    /**
     * Builds the URI by appending the row id to the collection URI, so id 12 on the internal audio
     * URI gives .../internal/audio/media/12. The entry is internal only when that collection is
     * exactly the internal audio collection.
     */
    RingtoneInfo(int id, String name, String uriString) {
        this.name = name;
        uri = ContentUris.withAppendedId(Uri.parse(uriString), id);
        internal = uriString.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
    }

    static class DataBuilder {
        private static final String TAG = DataBuilder.class.getSimpleName();
        boolean showDefault = false;
        boolean showSilent = false;
        /**
         * Bit mask of the types whose group starts expanded. A value of 0 expands none.
         */
        int initiallyExpanded = 0;
        Context context;

        DataBuilder(Context ctx) {
            context = ctx;
        }

        DataBuilder setShowDefault(boolean show) {
            showDefault = show;
            return this;
        }

        DataBuilder setShowSilent(boolean show) {
            showSilent = show;
            return this;
        }
        DataBuilder setInitiallyExpanded(int type) {
            initiallyExpanded = type;
            return this;
        }

        /**
         * Any type other than ringtone or alarm gets the notification title.
         */
        private String getTitle(int type) {
            switch (type) {
                case RingtoneInfo.TYPE_RINGTONE:
                    return context.getString(R.string.type_ringtone);
                case RingtoneInfo.TYPE_ALARM:
                    return context.getString(R.string.type_alarm);
                default:
                    return context.getString(R.string.type_notification);
            }
        }

        Data build() {
            Data data = new Data(context);
            Group group = null;
            ArrayList<RingtoneInfo> external = new ArrayList<RingtoneInfo>();

            // Groups are created in this fixed order, so their list positions are 0, 1 and 2.
            for (int type : new int[]{TYPE_RINGTONE, TYPE_ALARM, TYPE_NOTIFICATION}) {
                // The external list is shared across types, so it is emptied for each group.
                external.clear();
                group = new Group();
                group.type = type;
                group.title = getTitle(type);
                // For example, a mask equal to TYPE_ALARM expands only the alarm group.
                group.expanded = (initiallyExpanded & type) != 0;
                List<RingtoneInfo> members = group.getMembers();

                // default ringtone
                if (showDefault) {
                    // The default entry carries the actual current default URI, not the settings
                    // alias for the type.
                    members.add(new RingtoneInfo(data.getDefaultUri(type), data.getDefaultName(type)));
                }

                // silent ringtone
                if (showSilent) {
                    members.add(new RingtoneInfo(null, context.getString(R.string.type_nosound_silent)));
                }

                RingtoneManager rtm = new RingtoneManager(context);
                rtm.setType(type);
                // The cursor columns are id, title and the collection URI that the id is appended
                // to. Internal sounds go straight into the group. External ones are held back so
                // that they follow all the internal entries.
                try (Cursor c = rtm.getCursor()) {
                    while (c.moveToNext()) {
                        RingtoneInfo rti = new RingtoneInfo(c.getInt(0), c.getString(1), c.getString(2));
                        if (rti.isInternal())
                            members.add(rti);
                        else
                            external.add(rti);
                    }
                }

                // When the option is off or permission is missing, the external sounds found above
                // are dropped.
                if (RingtoneActivity.includeExternal(context)) {
                    // external ringtone
                    if (external.isEmpty()) {
                        String[] projection = new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.TITLE_KEY
                        };
                        String selection = getFilter(type);
                        try (Cursor c = context.getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, MediaStore.Audio.Media.TITLE_KEY)) {
                            while (c != null && c.moveToNext()) {
                                int id = c.getInt(0);
                                external.add(new RingtoneInfo(id, c.getString(1), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
                            }
                        }
                    }
                    members.addAll(external);
                }

                // Each type is new here, so the group is appended at the next position.
                data.addOrReplaceGroup(group);
            }

            return data;
        }

        /**
         * Maps alarm to is_alarm=1 and ringtone to is_ringtone=1. Every other type falls through
         * to is_notification=1.
         */
        private String getFilter(int type) {
            String filter = null;
            if (type == TYPE_RINGTONE)
                filter = MediaStore.Audio.Media.IS_RINGTONE + "=1";
            else if (type == TYPE_ALARM)
                filter = MediaStore.Audio.Media.IS_ALARM + "=1";
            else
                filter = MediaStore.Audio.Media.IS_NOTIFICATION + "=1";
            return filter;
        }
    }


    static class Data {
        Context context;
        ArrayList<Group> groups;

        private Data(Context context) {
            this.context = context;
            groups = new ArrayList<Group>(4);
        }

        /**
         * Keeps one group per type. A new type is appended and takes the next position. An
         * existing type is replaced in place and inherits that position, so positions always match
         * list order.
         */
        void addOrReplaceGroup(Group g) {
            Group old = getGroupByType(g.type);
            if (old == null) {
                groups.add(g);
                g.position = groups.size()-1;
            }
            else {
                groups.set(old.position, g);
                g.position = old.position;
            }
        }

        int getGroupCount() {
            return groups.size();
        }

        Group getGroupByType(int type) {
            for (Group g : groups)
                if (g.getType() == type)
                    return g;
            return null;
        }

        /**
         * An index out of range returns null. getMember and getGroupTitle turn that into null and
         * an empty title.
         */
        Group getGroupByPosition(int pos) {
            if (pos < 0 || pos >= groups.size())
                return null;
            return groups.get(pos);
        }

        RingtoneInfo getMember(int gpos, int mpos) {
            Group g = getGroupByPosition(gpos);
            return g == null ? null : g.getMember(mpos);
        }

        String getGroupTitle(int pos) {
            Group g = getGroupByPosition(pos);
            return g == null ? "" : g.getTitle();
        }

        /**
         * A null actual default means the type is set to silent, which gives the default-silent
         * label. Otherwise the label is formatted with the title of the current default sound.
         */
        String getDefaultName(int type) {
            Uri uri = getDefaultUri(type);
            if (uri == null)
                return context.getString(R.string.type_default_silent);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            return context.getString(R.string.type_default, ringtone.getTitle(context));
        }

        /**
         * Get actual default Uri.
         */
        Uri getDefaultUri(int type) {
            return RingtoneManager.getActualDefaultRingtoneUri(context, type);
        }

        /**
         * Search in all groups for a ringtone with the specified Uri.
         * @param uri ringtone Uri to find
         * @return null if there is no matching ringtone,
         *         otherwise an int array holding position of Group and position inside Group
         */
        int[] findUri(Uri uri) {
            // Returns the first match in group order, so a sound listed in several groups resolves
            // to the earliest one. A null URI matches only an entry whose URI is also null, such
            // as the silent entry.
            for (Group g : groups) {
                for (int i = 0; i < g.getMembers().size(); ++i) {
                    RingtoneInfo ringtone = g.getMembers().get(i);
                    if (ringtone.uri == null && uri == null)
                        return new int[]{g.position, i};
                    if (ringtone.uri != null && uri != null && ringtone.uri.compareTo(uri) == 0)
                        return new int[] {g.position, i};
                }
            }
            return null;
        }
    }


    static class Group {
        int type;
        String title;
        int position;
        boolean expanded;
        /**
         * Entries in list order. The adapter reads child positions straight from this list.
         */
        ArrayList<RingtoneInfo> members = new ArrayList<RingtoneInfo>(20);

        List<RingtoneInfo> getMembers() {
            return members;
        }

        RingtoneInfo getMember(int pos) {
            if (pos < 0 || pos >= members.size())
                return null;
            return members.get(pos);
        }

        public void setIsExpanded(boolean val) {
            expanded = val;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }
}
