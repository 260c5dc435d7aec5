/*
 * Starts the app through Phone and checks that the bridge registers the BackupFile and
 * DeviceCalendar plugins by id. It then posts a status call, which comes back granted false
 * because the test grants no calendar permission.
 */
package com.garmevan.smartcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPlugins() throws Exception {
        Phone phone = new Phone();
        assertNotNull(phone.activity.getBridge().getPlugin("BackupFile"));
        assertNotNull(phone.activity.getBridge().getPlugin("DeviceCalendar"));
        JSONObject reply = phone.post("{\"callbackId\":\"1\",\"pluginId\":\"DeviceCalendar\",\"methodName\":\"status\",\"options\":{}}");
        assertEquals(false, reply.getJSONObject("data").getBoolean("granted"));
    }
}
