/*
 * Stand-in for the phone around the app and for the app's web side, shared by the start and the
 * tests. It starts MainActivity under Robolectric as Android does, with the calendar stand-in
 * registered; it posts calls to the "androidBridge" interface as Capacitor's JavaScript does and
 * reads the replies that Capacitor sends back into the WebView; and it answers the system's
 * permission and save dialogs as a user would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.garmevan.smartcalendar.MainActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

public final class Phone {
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    private final ShadowWebView webView;
    private String lastScript;
    private Intent lastStarted;

    public Phone() {
        // Capacitor checks the phone's WebView version before it builds the bridge.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Adds a calendar, given as a JSON object of Calendars columns, as the account's sync adapter does. */
    public void addCalendar(String json) throws JSONException {
        JSONObject columns = new JSONObject(json);
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = columns.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, columns.isNull(key) ? null : columns.getString(key));
        }
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, values.getAsString(Calendars.ACCOUNT_NAME))
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, values.getAsString(Calendars.ACCOUNT_TYPE))
                .build();
        activity.getContentResolver().insert(uri, values);
    }

    /** Posts one call as Capacitor's JavaScript does: the reply, or null while a dialog waits. */
    public JSONObject post(String message) throws JSONException {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        return reply();
    }

    /** The next screen of the system that the app started, or null. */
    public Intent started() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) lastStarted = next;
        return next;
    }

    /** Answers the permission dialog. */
    public JSONObject answerPermissions(boolean grant) throws JSONException {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = asked.requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(asked.requestCode, permissions, results);
        return reply();
    }

    /** Answers the save dialog with the chosen file, or cancels it when file is null. */
    public JSONObject answerSave(File file) throws JSONException {
        if (file == null) shadowOf(activity).receiveResult(lastStarted, Activity.RESULT_CANCELED, null);
        else shadowOf(activity).receiveResult(lastStarted, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return reply();
    }

    /** Runs the app's loopers, the plugins' thread among them, until idle; then the newest unread reply. */
    private JSONObject reply() throws JSONException {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        String script = webView.getLastEvaluatedJavascript();
        if (script == null || script == lastScript || !script.startsWith(REPLY)) return null;
        lastScript = script;
        return new JSONObject(script.substring(REPLY.length(), script.length() - 1));
    }
}
