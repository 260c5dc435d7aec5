/*
 * Saves backup text to a file the user picks with the system document picker. save checks the text
 * and launches a create-document request for a JSON file with a suggested name. When the picker
 * returns, the bridge passes the same call to saveResult, which reads the text from it again and
 * hands it to write. A cancelled pick resolves with saved false, a successful write resolves with
 * saved true and the file URI, and a write error rejects the call.
 */
package com.garmevan.smartcalendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "BackupFile")
public class BackupFilePlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        String text = call.getString("text");
        // Only a missing text is refused; an empty string passes and produces an empty file.
        if (text == null) { call.reject("No backup text was given."); return; }
        String name = call.getString("name", "calendar-backup.json");
        // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE asks the user for a new location that can
        // be opened as a stream; EXTRA_TITLE only pre-fills the name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            // The string must match the name of the @ActivityCallback method, or the result is
            // never delivered.
            startActivityForResult(call, intent, "saveResult");
        } catch (ActivityNotFoundException e) {
            call.reject("This phone has no file manager that can save a file.");
        }
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject data = new JSObject();
        Intent intent = result.getData();
        // Cancelling is not an error: the caller gets a resolved result with saved false instead
        // of a rejection.
        if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            data.put("saved", false);
            call.resolve(data);
            return;
        }
        Uri uri = intent.getData();
        try {
            // The text is read from the call again here, because save keeps no state of its own
            // between the two steps.
            write(uri, call.getString("text"));
        } catch (Exception e) {
            call.reject("The file could not be written: " + e.getMessage());
            return;
        }
        data.put("saved", true);
        data.put("uri", uri.toString());
        call.resolve(data);
    }

    private void write(Uri uri, String text) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        OutputStream out = null;
        try {
            // "wt" truncates an existing file; not every provider supports it.
            out = resolver.openOutputStream(uri, "wt");
        } catch (FileNotFoundException | IllegalArgumentException | UnsupportedOperationException e) {
            // The retry uses plain write mode on the same URI.
            out = resolver.openOutputStream(uri, "w");
        }
        // openOutputStream may return null rather than throw, so this becomes an IOException that
        // saveResult turns into a rejection.
        if (out == null) throw new IOException("the chosen place cannot be opened");
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            // The stream is closed in finally, so it is released even when the write throws.
            out.close();
        }
    }
}
