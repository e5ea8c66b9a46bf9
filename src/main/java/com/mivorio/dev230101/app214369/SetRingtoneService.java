/*
 * Handles one intent at a time on the IntentService worker thread. The track is opened as an
 * asset, a network URL or a local file, and a MediaStore audio row is created. The bytes are
 * copied into shared storage and the row's uri becomes the default sound for the chosen type. In
 * every case a local broadcast carrying the type follows: RINGTONE_SET on success, ERROR on any
 * I/O or runtime failure.
 */
package com.mivorio.dev230101.app214369;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that kind, adds it to MediaStore and hands its uri to RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The service reads these extras, and its local broadcasts use these actions.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app214369.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app214369.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app214369.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app214369.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214369.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the ringtone is set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm uses the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The result begins as an error and is switched to RINGTONE_SET only once every step has
        // succeeded.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            InputStream in;
            String name;
            if (item.isAsset()) {
                in = getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                name = new File(item.uri).getName();
            } else if (URLUtil.isNetworkUrl(item.uri)) {
                in = new URL(item.uri).openStream();
                // The file name is derived from the URL alone, with no Content-Disposition or MIME
                // type to go on.
                name = URLUtil.guessFileName(item.uri, null, null);
            } else {
                in = new FileInputStream(item.uri);
                name = new File(item.uri).getName();
            }
            try {
                // The MIME type is guessed from the file extension, and audio/mpeg is used when
                // the extension is unknown.
                String mimeType = URLConnection.guessContentTypeFromName(name);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
                // Only the flag matching the requested type is true, so the new file appears in
                // that one sound picker.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                OutputStream out;
                // From Android 10 the file is created through MediaStore with RELATIVE_PATH, and
                // its bytes are written through the content resolver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // shared storage takes new files through MediaStore
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    // Before Android 10 the file is written directly into the public folder. The
                    // row then points at it through the DATA column and is inserted in the table
                    // for that path.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies the whole source in 8192-byte buffers before the uri is set as the
                    // default.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Runs only after the output stream has closed, so the default points at a
                // complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(BROADCAST_RINGTONE_SET);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The category and the type extra are added to both outcomes, so receivers can tell which
        // default the reply is about.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
