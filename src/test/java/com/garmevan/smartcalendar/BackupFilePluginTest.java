/*
 * Checks the BackupFile save call through Phone, the way the web side would make it. A posted call
 * opens the system's create-document dialog and gets no reply until the test answers that dialog
 * with a file, a cancel or a path that cannot be written. The tests cover UTF-8 output that fully
 * replaces the old contents, the default file name and the failure replies.
 */
package com.garmevan.smartcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Phone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupFilePluginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Phone phone = new Phone();

    /**
     * The options text is spliced in as raw JSON, so it must be a valid object; every call here
     * reuses callbackId "1".
     */
    private JSONObject save(String options) throws Exception {
        return phone.post("{\"callbackId\":\"1\",\"pluginId\":\"BackupFile\",\"methodName\":\"save\",\"options\":" + options + "}");
    }

    @Test
    public void saveWritesTheChosenFileAsUtf8() throws Exception {
        File file = folder.newFile();
        // The old contents are longer than the new text, so the byte comparison below also proves
        // that the save truncates rather than overwriting a prefix.
        Files.writeString(file.toPath(), "an older backup that is longer than the new one");
        // Null means no reply yet: the call is waiting on the save dialog.
        assertNull(save("{\"text\":\"Café ✓\",\"name\":\"b.json\"}"));
        Intent dialog = phone.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        assertEquals("application/json", dialog.getType());
        assertEquals("b.json", dialog.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject data = phone.answerSave(file).getJSONObject("data");
        assertTrue(data.getBoolean("saved"));
        assertEquals("file://" + file.getPath(), data.getString("uri"));
        // "é" takes 2 bytes and "✓" takes 3 in UTF-8, so comparing bytes checks the encoding and
        // not just the characters.
        assertArrayEquals("Café ✓".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveRejectsNoTextAndFailedWritesAndResolvesACancel() throws Exception {
        // With no text, the call fails at once and no dialog is ever started.
        JSONObject reply = save("{}");
        assertFalse(reply.getBoolean("success"));
        assertNull(phone.started());

        save("{\"text\":\"x\"}");
        assertEquals("calendar-backup.json", phone.started().getStringExtra(Intent.EXTRA_TITLE));
        // A cancel resolves with saved false instead of failing.
        assertFalse(phone.answerSave(null).getJSONObject("data").getBoolean("saved"));

        save("{\"text\":\"x\"}");
        // started() records the intent that answerSave replies to, so it has to run before each
        // answer.
        phone.started();
        // The "missing" folder does not exist, so the write fails and the reply carries the error
        // message.
        reply = phone.answerSave(new File(folder.getRoot(), "missing/backup.json"));
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").startsWith("The file could not be written"));
    }
}
