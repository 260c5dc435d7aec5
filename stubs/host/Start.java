/*
 * The start: runs the app as Android would, under Robolectric, and plays the web side, which is
 * not in this repository. It reads one line at a time, from the file named on the command line
 * or from standard input:
 *   calendar {"account_name":…,"account_type":…,"calendar_displayName":…,…}
 *       the account's sync adapter adds a calendar (Calendars columns)
 *   {"callbackId":"1","pluginId":"DeviceCalendar","methodName":"listCalendars","options":{}}
 *       a call, posted to "androidBridge" as Capacitor's JavaScript posts it
 *   grant | deny      answers the permission dialog
 *   cancel | PATH     answers the save dialog: cancelled, or the file to write
 * It prints each reply that Capacitor sends back into the WebView, and each screen of the system
 * that the app starts: its action, data and extras.
 */
package host;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.input", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.input");
        BufferedReader in = new BufferedReader(file == null
                ? new InputStreamReader(System.in) : new FileReader(file));
        Phone phone = new Phone();
        System.out.println("started " + phone.activity.getClass().getName());
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            JSONObject reply = null;
            if (line.isEmpty()) continue;
            else if (line.startsWith("calendar ")) phone.addCalendar(line.substring(9));
            else if (line.startsWith("{")) reply = phone.post(line);
            else if (line.equals("grant") || line.equals("deny")) reply = phone.answerPermissions(line.equals("grant"));
            else reply = phone.answerSave(line.equals("cancel") ? null : new File(line));
            if (reply != null) System.out.println("reply " + reply);
            for (Intent i; (i = phone.started()) != null; ) {
                StringBuilder s = new StringBuilder("system: " + i.getAction());
                if (i.getData() != null) s.append(' ').append(i.getData());
                Bundle extras = i.getExtras();
                if (extras != null) for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    s.append(' ').append(key).append('=')
                            .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
                }
                System.out.println(s);
            }
        }
    }
}
