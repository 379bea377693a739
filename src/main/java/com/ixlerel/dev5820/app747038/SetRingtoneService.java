/*
 * onHandleIntent reads the track, the asset folder and the sound type from the intent, and
 * getDirectory picks the shared folder for the type. It then builds the media store columns and
 * hands the opened stream to store, which inserts the entry and copies the bytes into it. The
 * entry's URI becomes the default for the type. Every request, whether it works or not, ends in
 * exactly one local broadcast that carries the request's extras back.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. It
 * copies the track (an asset under the AUDIO_FOLDER extra, or the file at its URL) into the
 * shared folder of the RINGTONE_TYPE as a new entry of the media store, and sets that entry as
 * the default of the type. It answers with a local broadcast carrying the request's extras:
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing item extra gives null, which skips straight to the ERROR answer.
        final AudioItem item = intent.getParcelableExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.AUDIO_FOLDER");
        // Gives -1 when the extra is missing. getDirectory maps -1, like any value other than the
        // three RingtoneManager types, to null, so such a request ends in ERROR.
        final int type = intent.getIntExtra("com.ixlerel.dev5820.app747038.SetRingtoneService.RINGTONE_TYPE", -1);
        final String directory = getDirectory(type);
        // Stays ERROR unless every step up to setActualDefaultRingtoneUri succeeds.
        String result = "ERROR";
        if (item != null && directory != null) {
            try {
                // The last path segment of the track's URI names both the file and its display
                // name: a URI ending in "/bells.mp3" gives "bells.mp3".
                final String name = Uri.parse(item.uri).getLastPathSegment();
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of the three flags is true, because a non-null directory means type
                // is one of the three types.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android 10 on, the folder is given as a relative path and no file path is
                // written by the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the shared folder.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the app puts the absolute file path in the DATA column, so
                    // the shared folder is made first.
                    final File shared = Environment.getExternalStoragePublicDirectory(directory);
                    shared.mkdirs();
                    // The same track name always gives the same path, so a second copy of a track
                    // lands on the path of the first.
                    final String path = new File(shared, name).getPath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    // The entry of an earlier copy goes first, as its path would clash.
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                }
                // Assets are opened from the folder named in the request, and any other track is
                // fetched from its URL. The stream is opened before store runs, and store closes
                // it.
                final Uri uri = store(item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                        : new URL(item.uri).openStream(), values);
                // The content URI of the new entry, not a file path, becomes the default for the
                // type.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                // The media store refuses what it cannot take (e.g. a file that is not audio) with
                // IllegalArgumentException, and missing storage or settings access with
                // SecurityException.
                e.printStackTrace();
            }
        }
        // The action is the class's prefix followed by either "RINGTONE_SET" or "ERROR".
        final Intent answer = new Intent("com.ixlerel.dev5820.app747038.SetRingtoneService." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including the item and the type, so a receiver can
        // tell which request the answer belongs to.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The shared folder for a RingtoneManager type, or null for any other value.
     */
    private static String getDirectory(final int type) {
        // Maps each RingtoneManager type to its shared folder in Environment: ringtones,
        // notifications or alarms.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Adds an entry to the audio media store and writes the stream into its file, then closes
     * the stream. A copy that fails leaves no entry behind.
     */
    private Uri store(final InputStream in, final ContentValues values) throws IOException {
        try {
            // The insert makes the entry before any bytes exist. On Android 10 and later it also
            // places the file from RELATIVE_PATH.
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the store refused the entry. The IOException goes through the outer
            // finally, which still closes the input.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + values);
            }
            try {
                final OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    // Copies through an 8 KiB buffer until read returns -1 at the end of the
                    // stream.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed even when a write fails, and before the entry is
                    // deleted below.
                    out.close();
                }
            } catch (IOException e) {
                // Removes the half-written entry, then rethrows so that onHandleIntent answers
                // ERROR.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            // The input is closed on every path, including a failed insert.
            in.close();
        }
    }
}
