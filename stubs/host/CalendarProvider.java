/*
 * Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar).
 * That provider is part of Android, not of this app, and Robolectric has none; the start and the
 * tests register this one in its place. It keeps calendars, events and reminders in SQLite under
 * CalendarContract's column names, and expands recurring events with lib-recur.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.RecurrenceSet;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recurrenceset.Difference;
import org.dmfs.rfc5545.recurrenceset.OfList;
import org.dmfs.rfc5545.recurrenceset.OfRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, visible INTEGER, isPrimary INTEGER, sync_events INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                + " rrule TEXT, exdate TEXT, allDay INTEGER, eventTimezone TEXT, eventStatus INTEGER,"
                + " deleted INTEGER DEFAULT 0, customAppPackage TEXT, customAppUri TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER,"
                + " method INTEGER)");
        db.execSQL("CREATE TEMP TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, end INTEGER,"
                + " allDay INTEGER, calendar_id INTEGER, displayColor INTEGER, eventLocation TEXT,"
                + " calendar_displayName TEXT, eventStatus INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        if (table.equals("instances")) {
            List<String> s = uri.getPathSegments();
            expand(Long.parseLong(s.get(2)), Long.parseLong(s.get(3)));
        }
        return db.query(table, projection, where(uri, selection), args(uri, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("calendars")) {
            // As on a phone, only an account's sync adapter makes calendars, for its own account.
            if (!uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)) {
                throw new IllegalArgumentException("Only sync adapters may insert calendars");
            }
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
        }
        // Events are inserted with whatever columns arrive. The platform's calendar provider
        // rejects an event lacking calendar_id, dtstart, eventTimezone, or a dtend or duration,
        // but this stub checks none of these.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Rows are removed at once here. The platform provider, for a caller that is not a sync
        // adapter, only marks an event with deleted=1, so it would still be returned by a plain
        // events query.
        return db.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.matches("calendars|events|reminders|instances")) throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    // An id in the URI (events/ID, reminders/ID) narrows the call to that row.
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() != 2) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] args) {
        if (uri.getPathSegments().size() != 2) return args;
        List<String> all = new ArrayList<>(List.of(uri.getLastPathSegment()));
        if (args != null) all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    /** Fills the instances table with each event's occurrences that overlap [begin, end). */
    private void expand(long begin, long end) {
        db.delete("instances", null, null);
        try (Cursor e = db.rawQuery("SELECT e._id, title, dtstart, dtend, duration, rrule, exdate,"
                + " eventTimezone, allDay, calendar_id, calendar_color, eventLocation, calendar_displayName,"
                + " eventStatus FROM events e JOIN calendars c ON c._id = e.calendar_id WHERE deleted = 0", null)) {
            while (e.moveToNext()) {
                if (e.isNull(5)) {
                    add(e, e.getLong(2), e.getLong(3), begin, end);
                    continue;
                }
                TimeZone zone = TimeZone.getTimeZone(e.getString(7));
                RecurrenceSet set = new OfRule(new RecurrenceRule(e.getString(5)), new DateTime(zone, e.getLong(2)));
                if (!e.isNull(6)) set = new Difference(set, new OfList(zone, e.getString(6)));
                long length = Duration.parse(e.getString(4)).toMillis();
                for (DateTime t : set) {
                    if (t.getTimestamp() >= end) break;
                    add(e, t.getTimestamp(), t.getTimestamp() + length, begin, end);
                }
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private void add(Cursor e, long from, long to, long begin, long end) {
        if (from >= end || to <= begin) return;
        ContentValues v = new ContentValues();
        v.put("event_id", e.getLong(0));
        v.put("title", e.getString(1));
        v.put("begin", from);
        v.put("end", to);
        String[] same = {"allDay", "calendar_id", "displayColor", "eventLocation", "calendar_displayName", "eventStatus"};
        for (int i = 0; i < same.length; i++) v.put(same[i], e.getString(8 + i));
        db.insert("instances", null, v);
    }
}
