/*
 * Connects the web app to the Android calendar provider: it lists calendars, saves or removes
 * events, lists event instances in a time range, and opens an event or the app's settings page.
 * The methods that use the provider call need first and turn a SecurityException into the
 * NO_PERMISSION rejection. putEvent builds one set of column values, picks the target row (the id
 * it was given if that event still exists, then a match on the tag, then a new insert) and then
 * replaces that event's reminders. appUri is shared by putEvent, which writes the link, and
 * findByTag, which searches on it. num reads every numeric argument, so numbers sent as strings
 * also work.
 */
package com.garmevan.smartcalendar;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Reads and writes events in the phone's calendar provider.
 *
 * Contract for putEvent: an eventId that still exists in the calendar is
 * updated in place, otherwise an event with the same tag is looked up, and
 * failing that a new one is inserted. The real id is returned as eventId.
 */
@CapacitorPlugin(
        name = "DeviceCalendar",
        permissions = {
                @Permission(
                        alias = "calendar",
                        strings = {
                                Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR
                        }
                )
        }
)
public class DeviceCalendarPlugin extends Plugin {

    // Upper bound on the instances listEvents returns.
    private static final int MAX_INSTANCES = 3000;

    private boolean granted() {
        // One alias covers both READ_CALENDAR and WRITE_CALENDAR, so granted is true only when the
        // alias as a whole is reported granted.
        return getPermissionState("calendar") == PermissionState.GRANTED;
    }

    private boolean need(PluginCall call) {
        if (granted()) return true;
        // need rejects for the caller and returns false, so each caller only has to return.
        call.reject("Calendar access is not allowed.", "NO_PERMISSION");
        return false;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", granted());
        call.resolve(ret);
    }

    @PluginMethod
    public void request(PluginCall call) {
        // When access is already granted, the call is answered at once and no prompt is shown.
        if (granted()) { status(call); return; }
        requestPermissionForAlias("calendar", call, "calendarPermsCallback");
    }

    @PermissionCallback
    private void calendarPermsCallback(PluginCall call) {
        // Both outcomes are resolved with the granted flag; a refusal is not a rejection.
        status(call);
    }

    /** Opens this app's page in the system settings. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null)
            );
            // The activity is started from a context rather than an activity, and Android needs
            // FLAG_ACTIVITY_NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("The settings page could not be opened.");
        }
    }

    /** Calendars that sync events, with their account, colour and access. */
    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (!need(call)) return;
        // The order of these columns fixes the cursor indices 0 to 7 used in the loop below.
        String[] cols = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.IS_PRIMARY
        };
        JSArray out = new JSArray();
        // Only calendars with SYNC_EVENTS=1 are returned, grouped by account, with the primary
        // calendar first in each account and the rest by name.
        try (Cursor c = resolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                cols,
                CalendarContract.Calendars.SYNC_EVENTS + "=1",
                null,
                CalendarContract.Calendars.ACCOUNT_NAME + " ASC, "
                        + CalendarContract.Calendars.IS_PRIMARY + " DESC, "
                        + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC"
        )) {
            while (c != null && c.moveToNext()) {
                JSObject cal = new JSObject();
                cal.put("id", c.getLong(0));
                cal.put("name", str(c, 1));
                cal.put("account", str(c, 2));
                cal.put("accountType", str(c, 3));
                cal.put("color", hex(c.getInt(4)));
                // A calendar counts as writable when its access level is contributor or higher;
                // lower levels are read-only.
                cal.put("writable", c.getInt(5) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                cal.put("visible", c.getInt(6) == 1);
                // IS_PRIMARY can be null in the provider, and null is reported as not primary.
                cal.put("primary", !c.isNull(7) && c.getInt(7) == 1);
                out.put(cal);
            }
        } catch (SecurityException e) {
            call.reject("Calendar access is not allowed.", "NO_PERMISSION");
            return;
        } catch (Exception e) {
            call.reject("The calendars could not be read: " + e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("calendars", out);
        call.resolve(ret);
    }

    /* ---------------- writing ---------------- */

    /** Inserts or updates one event and replaces its reminders. */
    @PluginMethod
    public void putEvent(PluginCall call) {
        if (!need(call)) return;
        Long calId = num(call, "calendarId");
        Long start = num(call, "start");
        // The tag identifies the task; it goes into the app URI and is used to
        // find an earlier copy of the event.
        String tag = call.getString("tag", "");
        if (calId == null || start == null) {
            call.reject("calendarId and start are required.");
            return;
        }

        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        boolean allDay = Boolean.TRUE.equals(call.getBoolean("allDay", false));
        String rrule = call.getString("rrule");
        // An empty rrule counts as no repetition, so the event gets an explicit end time.
        boolean repeating = rrule != null && !rrule.isEmpty();

        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calId);
        v.put(CalendarContract.Events.TITLE, call.getString("title", ""));
        v.put(CalendarContract.Events.DESCRIPTION, call.getString("description", ""));
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        v.put(CalendarContract.Events.DTSTART, start);
        // All-day events are stored in UTC; other events use the given timezone, or the device
        // zone when none is given.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, allDay
                ? "UTC" : call.getString("timezone", TimeZone.getDefault().getID()));

        if (repeating) {
            // Recurring events take a duration instead of an end time.
            v.put(CalendarContract.Events.RRULE, rrule);
            // The defaults match the fallback end below: one day for all-day events and 30 minutes
            // otherwise.
            v.put(CalendarContract.Events.DURATION, call.getString("duration", allDay ? "P1D" : "PT30M"));
            // DTEND is nulled explicitly, because on an update the columns left out keep their old
            // values, and a former one-off event would keep its end time.
            v.putNull(CalendarContract.Events.DTEND);
            String exdate = call.getString("exdate");
            if (exdate != null && !exdate.isEmpty()) v.put(CalendarContract.Events.EXDATE, exdate);
            else v.putNull(CalendarContract.Events.EXDATE);
        } else {
            Long end = num(call, "end");
            // A missing end, or one not after start, is replaced: with start = 1000 and a timed
            // event, end becomes 1000 + 1,800,000 = 1,801,000; with an all-day event it becomes
            // 1000 + 86,400,000.
            if (end == null || end <= start) {
                end = start + (allDay ? 24L * 60 * 60 * 1000 : 30L * 60 * 1000);
            }
            // Recurrence columns are nulled so that an update turning a repeating event into a
            // one-off clears them.
            v.putNull(CalendarContract.Events.RRULE);
            v.putNull(CalendarContract.Events.DURATION);
            v.putNull(CalendarContract.Events.EXDATE);
            v.put(CalendarContract.Events.DTEND, end);
        }

        // Links the event back to the task in this app.
        v.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, getContext().getPackageName());
        // The link is written even with an empty tag, but findByTag is only used when the tag is
        // not empty.
        v.put(CalendarContract.Events.CUSTOM_APP_URI, appUri(tag));

        try {
            ContentResolver r = resolver();

            Long hinted = num(call, "eventId");
            // The given id is used only if it still exists, is not marked deleted and is in the
            // same calendarId; otherwise it is dropped.
            long eventId = (hinted != null && exists(hinted, calId)) ? hinted : -1;
            // The tag is searched only when the given id could not be used and the tag is not
            // empty; -1 means nothing was found.
            if (eventId < 0 && !tag.isEmpty()) eventId = findByTag(calId, tag);

            boolean created = false;
            // The update is sent to the row's own URI with no selection, so all values in v
            // replace that event's columns.
            if (eventId >= 0) {
                try {
                    r.update(ContentUris.withAppendedId(
                            CalendarContract.Events.CONTENT_URI, eventId), v, null, null);
                } catch (IllegalArgumentException ignored) {
                    // The update was refused: remove the event and insert it anew.
                    r.delete(ContentUris.withAppendedId(
                            CalendarContract.Events.CONTENT_URI, eventId), null, null);
                    // Setting -1 sends control into the insert branch below, so the caller gets a
                    // new eventId and created true.
                    eventId = -1;
                }
            }
            if (eventId < 0) {
                Uri inserted = r.insert(CalendarContract.Events.CONTENT_URI, v);
                // insert returns null when the provider rejects the row, and then no reminders are
                // written.
                if (inserted == null) {
                    call.reject("The calendar did not accept the event.");
                    return;
                }
                // The new id is the last path segment of the returned URI.
                eventId = ContentUris.parseId(inserted);
                created = true;
            }

            // Without a reminders argument the array is empty, so the event ends up with no
            // reminders at all.
            setReminders(r, eventId, call.getArray("reminders", new JSArray()));

            JSObject ret = new JSObject();
            // The id returned can differ from the one given, after a tag match or a delete and
            // reinsert, and the caller has to keep this one.
            ret.put("eventId", eventId);
            ret.put("created", created);
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("Calendar access is not allowed.", "NO_PERMISSION");
        } catch (Exception e) {
            call.reject("The event could not be saved: " + e.getMessage());
        }
    }

    @PluginMethod
    public void deleteEvent(PluginCall call) {
        if (!need(call)) return;
        Long eventId = num(call, "eventId");
        if (eventId == null) { call.reject("eventId is required."); return; }
        try {
            // The count is 0 when no event has that id; that still resolves instead of rejecting.
            int changed = resolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    null, null);
            JSObject ret = new JSObject();
            ret.put("deleted", changed);
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("Calendar access is not allowed.", "NO_PERMISSION");
        } catch (Exception e) {
            call.reject("The event could not be removed: " + e.getMessage());
        }
    }

    /* ---------------- looking ---------------- */

    /** Event instances of the given calendars between the two moments given. */
    @PluginMethod
    public void listEvents(PluginCall call) {
        if (!need(call)) return;
        Long from = num(call, "from");
        Long to = num(call, "to");
        JSArray calIds = call.getArray("calendarIds", new JSArray());
        // An empty or reversed range (to <= from) is rejected along with missing values.
        if (from == null || to == null || to <= from) {
            call.reject("from and to are required.");
            return;
        }

        JSObject ret = new JSObject();
        JSArray out = new JSArray();
        ret.put("events", out);

        // Without a usable calendar id there is nothing to query; an empty
        // IN () would not be valid SQL.
        List<String> ids = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        // Builds one placeholder per usable id; optLong gives -1 for entries that are not numbers,
        // and those are skipped. For [3, "x", 7] the clause is "?,?" with arguments "3" and "7".
        for (int i = 0; i < calIds.length(); i++) {
            long id = calIds.optLong(i, -1);
            if (id < 0) continue;
            in.append(in.length() == 0 ? "?" : ",?");
            ids.add(String.valueOf(id));
        }

        if (ids.isEmpty()) {
            // The call resolves with an empty events array instead of running a query.
            call.resolve(ret);
            return;
        }

        Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes begin and end in milliseconds as two path segments, and the
        // provider expands recurring events into separate instances within that window.
        ContentUris.appendId(range, from);
        ContentUris.appendId(range, to);

        String[] cols = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.DISPLAY_COLOR,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                CalendarContract.Instances.STATUS
        };

        try (Cursor c = resolver().query(range.build(), cols,
                CalendarContract.Instances.CALENDAR_ID + " IN (" + in + ")",
                ids.toArray(new String[0]),
                CalendarContract.Instances.BEGIN + " ASC")) {
            int taken = 0;
            // taken counts only instances that were added, so skipped cancelled ones do not use up
            // the cap; the loop stops reading once MAX_INSTANCES have been added.
            while (c != null && c.moveToNext() && taken < MAX_INSTANCES) {
                // Cancelled instances are skipped; STATUS may be empty.
                if (!c.isNull(9) && c.getInt(9) == CalendarContract.Instances.STATUS_CANCELED) continue;
                JSObject e = new JSObject();
                e.put("eventId", c.getLong(0));
                e.put("title", str(c, 1));
                e.put("begin", c.getLong(2));
                e.put("end", c.getLong(3));
                e.put("allDay", c.getInt(4) == 1);
                e.put("calendarId", c.getLong(5));
                // DISPLAY_COLOR is used so the colour sent is the one the provider gives for
                // showing this instance.
                e.put("color", hex(c.getInt(6)));
                e.put("location", str(c, 7));
                e.put("calendar", str(c, 8));
                out.put(e);
                taken++;
            }
        } catch (SecurityException e) {
            call.reject("Calendar access is not allowed.", "NO_PERMISSION");
            return;
        } catch (Exception e) {
            call.reject("The events could not be read: " + e.getMessage());
            return;
        }
        call.resolve(ret);
    }

    /* ---------------- opening ---------------- */

    @PluginMethod
    public void openEvent(PluginCall call) {
        // No permission check is done here; the call only launches a view intent for the event
        // URI.
        Long eventId = num(call, "eventId");
        if (eventId == null) { call.reject("eventId is required."); return; }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        Long begin = num(call, "begin");
        Long end = num(call, "end");
        // The begin and end extras let the calendar app open the chosen instance of a repeating
        // event; each is sent only when it was given.
        if (begin != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No calendar app on this phone can open the event.");
        }
    }

    /* ---------------- helpers ---------------- */

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    /** The value may come from the bridge as a Number or as a String. */
    private static Long num(PluginCall call, String key) {
        // opt returns null for a missing key, which falls through to the final return null.
        Object v = call.getData().opt(key);
        // Fractions are cut off: 12.9 becomes 12.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try { return Long.parseLong((String) v); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /** The app URI that links an event to its task; putEvent writes it and findByTag matches it. */
    private static String appUri(String tag) {
        // Uri.encode keeps slashes and spaces in the tag inside one path segment; writing and
        // searching both build the string here, so the match in findByTag is exact.
        return "smartcalendar://task/" + Uri.encode(tag);
    }

    private static String str(Cursor c, int i) {
        // Null columns become empty strings, so the JSON always carries a string.
        return c.isNull(i) ? "" : c.getString(i);
    }

    /** Colour as in CSS: #rrggbb, without alpha. */
    private static String hex(int argb) {
        // The alpha byte is dropped: 0xFF3366CC gives "#3366cc".
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    private boolean exists(long eventId, long calendarId) {
        try (Cursor c = resolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                new String[]{ CalendarContract.Events._ID },
                CalendarContract.Events.CALENDAR_ID + "=? AND "
                        + CalendarContract.Events.DELETED + "=0",
                new String[]{ String.valueOf(calendarId) },
                null)) {
            // A row that is marked deleted, or that now belongs to another calendar, counts as
            // missing.
            return c != null && c.moveToFirst();
        }
    }

    // Looks for the event whose app URI carries the tag; the oldest match wins.
    private long findByTag(long calendarId, String tag) {
        // putEvent wrote the tag into the app URI. Sorting by _ID makes the oldest matching event
        // win.
        try (Cursor c = resolver().query(
                CalendarContract.Events.CONTENT_URI,
                new String[]{ CalendarContract.Events._ID },
                CalendarContract.Events.CALENDAR_ID + "=? AND "
                        + CalendarContract.Events.DELETED + "=0 AND "
                        + CalendarContract.Events.CUSTOM_APP_URI + "=?",
                new String[]{ String.valueOf(calendarId), appUri(tag) },
                CalendarContract.Events._ID + " ASC"
        )) {
            // -1 means no match, the same marker putEvent uses for an event that must be inserted.
            return (c != null && c.moveToFirst()) ? c.getLong(0) : -1;
        }
    }

    /** Replaces the event's reminders with alerts at the given minutes. */
    private void setReminders(ContentResolver r, long eventId, JSONArray minutes) {
        // Old reminders are removed first so repeated saves do not add duplicates.
        List<Long> old = new ArrayList<>();
        // The reminder ids are collected first and deleted after the cursor is closed, so rows are
        // not removed while the cursor is still reading them.
        try (Cursor c = r.query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{ CalendarContract.Reminders._ID },
                CalendarContract.Reminders.EVENT_ID + "=?",
                new String[]{ String.valueOf(eventId) }, null)) {
            while (c != null && c.moveToNext()) old.add(c.getLong(0));
        }
        for (long id : old) {
            r.delete(ContentUris.withAppendedId(
                    CalendarContract.Reminders.CONTENT_URI, id), null, null);
        }

        for (int i = 0; i < minutes.length(); i++) {
            // optInt gives -1 for entries that are not numbers; those and negative values are
            // skipped. For [10, -5, "a"] only one 10-minute alert is added.
            int m = minutes.optInt(i, -1);
            if (m < 0) continue;
            ContentValues rv = new ContentValues();
            rv.put(CalendarContract.Reminders.EVENT_ID, eventId);
            rv.put(CalendarContract.Reminders.MINUTES, m);
            // Every reminder written uses the alert method; other methods are not offered.
            rv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            r.insert(CalendarContract.Reminders.CONTENT_URI, rv);
        }
    }
}
