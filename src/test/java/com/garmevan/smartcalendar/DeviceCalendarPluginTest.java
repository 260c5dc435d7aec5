/*
 * Drives the DeviceCalendar plugin through the bridge against the SQLite calendar provider that
 * Phone registers. Helpers build each message, assert success or failure, and read the provider's
 * rows back directly so stored columns can be checked. Each test starts with calendar permissions
 * granted and one writable, primary calendar named "Work". That calendar is the first row
 * inserted, which is why the tests address it as calendarId 1. Times are written as offsets from
 * S, so expected values read as hours and days.
 */
package com.garmevan.smartcalendar;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarPluginTest {
    private static final long S = 1767261600000L; // 2026-01-01T10:00Z
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long H = 3_600_000L;
    private static final long D = 24 * H;

    private final Phone phone = new Phone();
    /**
     * Gives each call a fresh callbackId; it is pre-incremented, so the first call gets "1".
     */
    private int callbacks;

    @Before
    public void grant() throws Exception {
        shadowOf(phone.activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        // Access 700 with primary "1" makes this calendar show as writable and primary in
        // listCalendars.
        calendar("Work", "b", 700, "1", 1);
    }

    private void deny() {
        shadowOf(phone.activity.getApplication()).denyPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    /**
     * The primary value is spliced in unquoted, so "null" stores a null isPrimary. The sync value
     * fills both visible and sync_events, so 0 makes a calendar neither visible nor syncing.
     */
    private void calendar(String name, String account, int access, String primary, int sync) throws Exception {
        phone.addCalendar(("{calendar_displayName:'" + name + "',account_name:'" + account + "',account_type:'t',"
                + "calendar_color:-13408564,calendar_access_level:" + access + ",visible:" + sync
                + ",isPrimary:" + primary + ",sync_events:" + sync + "}"));
    }

    /** The reply to a call as the web side posts it; options in single quotes for brevity. */
    private JSONObject call(String method, String options) throws Exception {
        // Turning single quotes into double quotes means no option value here can contain an
        // apostrophe.
        return phone.post(("{'callbackId':'" + ++callbacks + "','pluginId':'DeviceCalendar','methodName':'"
                + method + "','options':" + options + "}").replace('\'', '"'));
    }

    private JSONObject ok(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        // Returns the error code when the reply has one, otherwise the message, so one string
        // compares either. The message default is read eagerly, so every error must carry a
        // message.
        return reply.getJSONObject("error").optString("code", reply.getJSONObject("error").getString("message"));
    }

    private long put(String options) throws Exception {
        return ok("putEvent", options).getLong("eventId");
    }

    /** The given columns of the provider's rows, "a,b;" a row. */
    private String stored(String path, String... columns) {
        StringBuilder s = new StringBuilder();
        // Rows are sorted by _id, so they come back in insertion order. A null column is appended
        // as the text "null".
        try (Cursor c = phone.activity.getContentResolver().query(
                Uri.parse("content://com.android.calendar/" + path), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) s.append(c.getString(i)).append(i + 1 < columns.length ? "," : ";");
            }
        }
        return s.toString();
    }

    private String begins(String options) throws Exception {
        JSONArray events = ok("listEvents", options).getJSONArray("events");
        StringBuilder s = new StringBuilder();
        // Each begin minus S, so 0 means the occurrence starts exactly at S.
        for (int i = 0; i < events.length(); i++) s.append(events.getJSONObject(i).getLong("begin") - S).append(' ');
        return s.toString().trim();
    }

    @Test
    public void callsWithoutCalendarAccessRejectNoPermission() throws Exception {
        deny();
        assertEquals("NO_PERMISSION", error("listCalendars", "{}"));
        assertEquals("NO_PERMISSION", error("putEvent", "{'calendarId':1,'start':1}"));
        assertEquals("NO_PERMISSION", error("deleteEvent", "{'eventId':1}"));
        assertEquals("NO_PERMISSION", error("listEvents", "{'from':1,'to':2,'calendarIds':[1]}"));
        // Checks that the failed putEvent wrote no row.
        assertEquals("", stored("events", "_id"));
    }

    @Test
    public void requestAsksTheUserUnlessGrantedAndResolvesTheAnswer() throws Exception {
        deny();
        assertFalse(ok("status", "{}").getBoolean("granted"));
        // With permission denied, request gives no reply until the permission dialog is answered.
        assertNull(call("request", "{}"));
        Intent dialog = phone.started();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
        // A refusal resolves with granted false rather than an error.
        assertFalse(phone.answerPermissions(false).getJSONObject("data").getBoolean("granted"));
        shadowOf(phone.activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        assertTrue(ok("request", "{}").getBoolean("granted"));
        // Once permission is held, request resolves at once and starts no dialog.
        assertNull(phone.started());
    }

    @Test
    public void openSettingsAndOpenEventStartTheSystemScreens() throws Exception {
        deny();
        ok("openSettings", "{}");
        Intent settings = phone.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garmevan.smartcalendar", settings.getDataString());
        // eventId is given as the string '7'; begin and end are passed through as the intent's
        // time extras.
        ok("openEvent", "{'eventId':'7','begin':5,'end':6}");
        Intent event = phone.started();
        assertEquals(Intent.ACTION_VIEW, event.getAction());
        assertEquals("content://com.android.calendar/events/7", event.getDataString());
        assertEquals(5, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(6, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void listCalendarsGivesTheSyncingCalendarsInOrder() throws Exception {
        calendar("Birthdays", "b", 200, "null", 1);
        calendar("Zeta", "a", 500, "0", 1);
        // Alpha has sync 0 and is left out. The others are expected as Zeta, Work, Birthdays,
        // which is neither name nor insertion order. Birthdays, with access 200 and a null
        // isPrimary, is neither writable nor primary.
        calendar("Alpha", "a", 700, "1", 0);
        JSONArray calendars = ok("listCalendars", "{}").getJSONArray("calendars");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject c = calendars.getJSONObject(i);
            s.append(c.getString("name")).append(c.getBoolean("writable") ? " writable" : "")
                    .append(c.getBoolean("primary") ? " primary" : "").append(", ");
        }
        assertEquals("Zeta writable, Work writable primary, Birthdays, ", s.toString());
        JSONObject work = calendars.getJSONObject(1);
        // -13408564 is ARGB 0xFF3366CC; the reply drops the alpha and writes lowercase #rrggbb.
        assertEquals("#3366cc", work.getString("color"));
        assertEquals("b", work.getString("account"));
        assertTrue(work.getBoolean("visible"));
    }

    @Test
    public void putEventStoresSingleAndWeeklyEventsWithReminders() throws Exception {
        JSONObject single = ok("putEvent", "{'calendarId':1,'start':" + S + ",'end':" + (S + H) + ",'title':'Dentist','reminders':[10]}");
        assertTrue(single.getBoolean("created"));
        // With no end, the recurring event is stored with a null dtend and a duration of PT30M,
        // and the exdate text is kept verbatim.
        long weekly = put("{'calendarId':1,'start':" + S + ",'title':'Gym','rrule':'FREQ=WEEKLY','exdate':'20260115T100000Z'}");
        assertEquals("Dentist," + S + "," + (S + H) + ",null;Gym," + S + ",null,FREQ=WEEKLY;",
                stored("events", "title", "dtstart", "dtend", "rrule"));
        assertEquals("PT30M,20260115T100000Z;", stored("events/" + weekly, "duration", "exdate"));
        // The reminder minutes are stored as given, with method 1.
        assertEquals(single.getLong("eventId") + ",10,1;", stored("reminders", "event_id", "minutes", "method"));
    }

    @Test
    public void putEventChecksItsFieldsAndGivesDefaults() throws Exception {
        assertEquals("calendarId and start are required.", error("putEvent", "{'start':1}"));
        // A missing calendarId and a start that is not a number get the same message.
        assertEquals("calendarId and start are required.", error("putEvent", "{'calendarId':1,'start':'soon'}"));
        // Numbers given as strings are accepted; with no end, dtend becomes start plus 30 minutes.
        long noEnd = put("{'calendarId':'1','start':'" + S + "'}");
        // An end equal to start is treated as no end, so it also gets S + 30 minutes.
        long endBeforeStart = put("{'calendarId':1,'start':" + S + ",'end':" + S + "}");
        // S − 10 H is midnight UTC. An all-day event is stored with dtend one day later and
        // timezone UTC, even though Europe/Paris was sent.
        long allDay = put("{'calendarId':1,'start':" + (S - 10 * H) + ",'allDay':true,'timezone':'Europe/Paris'}");
        assertEquals((S + H / 2) + ",1;", stored("events/" + noEnd, "dtend", "calendar_id"));
        assertEquals(S + H / 2 + ";", stored("events/" + endBeforeStart, "dtend"));
        assertEquals((S - 10 * H + D) + ",UTC,1;", stored("events/" + allDay, "dtend", "eventTimezone", "allDay"));
    }

    @Test
    public void putEventFindsTheEarlierCopyAndReplacesItsFields() throws Exception {
        // A decoy with another tag whose description contains "t1", so matching can only go by the
        // tag.
        put("{'calendarId':1,'start':" + S + ",'tag':'other','description':'mentions t1'}");
        JSONObject first = ok("putEvent", "{'calendarId':1,'start':" + S + ",'tag':'t1','rrule':'FREQ=DAILY','exdate':'20260102T100000Z','reminders':[10,-5]}");
        assertTrue(first.getBoolean("created"));
        long id = first.getLong("eventId");
        // Only the 10 is stored; the −5 reminder is dropped.
        assertEquals(id + ",10;", stored("reminders", "event_id", "minutes"));

        // The same tag and start find the earlier event: the same id comes back with created
        // false. Its rrule, duration and exdate are cleared, dtend gets the 30-minute default, and
        // the reminders are replaced.
        JSONObject again = ok("putEvent", "{'calendarId':1,'start':" + S + ",'tag':'t1','title':'Single','reminders':[30]}");
        assertEquals(id, again.getLong("eventId"));
        assertFalse(again.getBoolean("created"));
        assertEquals("Single,null,null,null," + (S + H / 2) + ";", stored("events/" + id, "title", "rrule", "duration", "exdate", "dtend"));
        assertEquals(id + ",30;", stored("reminders", "event_id", "minutes"));
        // Event 1 is the decoy from the first put, left untouched.
        assertEquals("mentions t1;", stored("events/1", "description"));

        calendar("Home", "b", 700, "0", 1);
        // The eventId names an event in calendar 1 while calendarId is 2, so a new event is
        // created and the old one keeps its title.
        JSONObject elsewhere = ok("putEvent", "{'calendarId':2,'start':" + S + ",'eventId':" + id + ",'title':'Home'}");
        assertTrue(elsewhere.getBoolean("created"));
        assertEquals("Single;", stored("events/" + id, "title"));
    }

    @Test
    public void deleteEventRemovesTheEvent() throws Exception {
        long id = put("{'calendarId':1,'start':" + S + "}");
        assertEquals(1, ok("deleteEvent", "{'eventId':" + id + "}").getInt("deleted"));
        assertEquals("", stored("events", "_id"));
        // A second delete of the same id reports 0 rows instead of failing.
        assertEquals(0, ok("deleteEvent", "{'eventId':" + id + "}").getInt("deleted"));
    }

    @Test
    public void listEventsExpandsTheWindowEarliestFirst() throws Exception {
        // Weekly at S + 2 H; the exdate removes the occurrence at 14 D + 2 H.
        put("{'calendarId':1,'start':" + (S + 2 * H) + ",'rrule':'FREQ=WEEKLY','exdate':'20260115T120000Z'}");
        put("{'calendarId':1,'start':" + S + ",'end':" + (S + H) + "}");
        long window = S - 10 * H;
        // The window runs from S − 10 H to S + 30 D + 14 H, so the weekly series gives 2 H, 7 D +
        // 2 H, 21 D + 2 H and 28 D + 2 H, and 35 D + 2 H falls outside. The single event at 0
        // comes first although it was inserted second.
        assertEquals("0 " + 2 * H + " " + (7 * D + 2 * H) + " " + (21 * D + 2 * H) + " " + (28 * D + 2 * H),
                begins("{'from':" + window + ",'to':" + (window + 31 * D) + ",'calendarIds':[1]}"));
    }

    @Test
    public void listEventsChecksTheWindowAndCalendarsAndSkipsCancelled() throws Exception {
        long cancelled = put("{'calendarId':1,'start':" + S + "}");
        put("{'calendarId':1,'start':" + (S + H) + "}");
        ContentValues status = new ContentValues();
        status.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        phone.activity.getContentResolver().update(Uri.parse("content://com.android.calendar/events/" + cancelled), status, null, null);
        // The cancelled event at S is skipped. The ids 'x' and -1 are ignored while 1 is still
        // used, leaving only S + H.
        assertEquals(String.valueOf(H), begins("{'from':" + S + ",'to':" + (S + D) + ",'calendarIds':['x',-1,1]}"));
        assertEquals("", begins("{'from':" + S + ",'to':" + (S + D) + ",'calendarIds':['x',-1]}"));
        // No valid calendar id, or no calendarIds at all, gives an empty list rather than an
        // error.
        assertEquals("", begins("{'from':" + S + ",'to':" + (S + D) + "}"));
        // An empty window, with from equal to to, is rejected.
        assertEquals("from and to are required.", error("listEvents", "{'from':" + S + ",'to':" + S + ",'calendarIds':[1]}"));
    }
}
