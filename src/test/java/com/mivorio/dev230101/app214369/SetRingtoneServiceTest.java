/*
 * Checks that SetRingtoneService, given an asset audio item, its folder and a ringtone type as
 * intent extras, copies the asset's bytes into the media store under the standard folder for that
 * type and makes the copy the system default for that type. It also checks that an asset that does
 * not exist produces an error broadcast instead. The set helper calls onHandleIntent directly on
 * the instance TestHost keeps, then runs the main looper so the service's local broadcasts reach
 * the recorder.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.APP;
import static com.mivorio.dev230101.app214369.TestHost.actions;
import static com.mivorio.dev230101.app214369.TestHost.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra and action names are the app package plus this prefix plus a suffix, e.g. SERVICE +
     * "AUDIO_ITEM".
     */
    private static final String SERVICE = APP + "SetRingtoneService.";

    private void set(SetRingtoneService service, AudioItem item, int type) {
        service.onHandleIntent(new Intent(context(), SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "sounds")
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        // Without this the broadcasts the service sent would still be queued when the test
        // asserts.
        TestHost.idle();
    }

    @Test
    public void copiesAssetAndMakesItTheDefaultOfEachKind() throws Exception {
        // Registered before any call so every success and error broadcast is captured in order.
        List<Intent> received = TestHost.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        SetRingtoneService service = TestHost.service(SetRingtoneService.class);
        AudioItem horn = new AudioItem("horn.wav", "Horn", "", TrackType.ASSET);
        byte[] sound;
        // The expected bytes come from "sounds/horn.wav", the AUDIO_FOLDER value joined with the
        // item's file name.
        try (InputStream in = context().getAssets().open("sounds/horn.wav")) {
            sound = in.readAllBytes();
        }
        // Types and folders are paired by index, e.g. TYPE_ALARM with DIRECTORY_ALARMS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            set(service, horn, types[i]);
            // Read back from system settings, so the test only passes if the service really
            // changed the default.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context(), types[i]);
            try (InputStream in = context().getContentResolver().openInputStream(uri);
                 Cursor row = context().getContentResolver().query(uri, null, null, null, null)) {
                assertArrayEquals(sound, in.readAllBytes());
                assertTrue(row.moveToFirst());
                // The stored path carries a trailing slash, e.g. "Ringtones/".
                assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            }
        }
        set(service, new AudioItem("missing.wav", "Missing", "", TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        // actions() keeps the text after the last dot, so this means three successes and then one
        // error for "missing.wav".
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), actions(received));
    }
}
