/*
 * onHandleIntent unpacks each non-null request and runs setRingtone. It then broadcasts one result
 * that echoes the request's extras, with an error message on failure. setRingtone takes the folder
 * from the type and the file name from the uri. Below Android 10 it copies the bytes into a real
 * file and registers that path. From Android 10 it first inserts a media-store row by relative
 * path and display name, then writes the bytes through the returned uri. In both cases the
 * inserted uri becomes the default sound, and open and write supply and move the bytes.
 */
package com.mivorio.dev842139.app994893;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it (from the assets or
 * from the web) into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and sets it as the default for its type. Reports RINGTONE_SET or ERROR by local broadcast,
 * with the request's extras.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra and action names are prefixed with the class name so they cannot clash with other
     * keys.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app994893.SetRingtoneService.";
    /** The AudioItem to use. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The asset folder the item's uri is relative to; null or "" for none. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Why it failed, in an ERROR broadcast. */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is broadcast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 marks a missing type. directoryFor rejects it, so the request ends in an ERROR
        // broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        Intent result;
        try {
            setRingtone(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, (message != null) ? message : e.toString());
        }
        // Both result actions carry the request's extras, so a receiver can match the reply to its
        // request.
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_AUDIO_FOLDER, folder);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // A missing or empty uri leaves no file name and nothing to open, so it fails here with a
        // readable message.
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0))
            throw new IOException("No track to use");
        String directory = directoryFor(type);

        String name = fileName(item);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        // From Android 10 on, the media store writes shared files itself.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Only in the pre-10 branch does the service create the folder and write the file itself;
        // in the scoped branch the bytes are written after the insert.
        if (!scoped) {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            copy(item, folder, file);
        }

        // path is also computed in the scoped branch; there it is used by the delete and in the
        // error message.
        String path = file.getAbsolutePath();
        String title = item.title;
        // Without a usable title, the file name minus its extension is used: "bell.mp3" gives
        // "bell". A name like ".mp3" is kept whole, because dot must be above 0.
        if ((title == null) || (title.trim().length() == 0)) {
            int dot = name.lastIndexOf('.');
            title = (dot > 0) ? name.substring(0, dot) : name;
        }
        ContentValues values = new ContentValues();
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        String mimeType = mimeTypeOf(name);
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, matching the type that directoryFor accepted.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(path);
        // The delete matches on the DATA column by absolute path in both branches.
        try {
            // A row left from an earlier copy to the same path would stand in the way.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (RuntimeException e) {
            // Nothing to remove, or not allowed to; the insert decides.
        }
        // A null uri from insert is turned into an IOException so the request is reported as
        // ERROR.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("Cannot add " + path + " to the media store");
        if (scoped) {
            // try-with-resources closes both streams even on failure; if the write fails, the row
            // inserted above stays in the media store.
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                write(in, out);
            }
        }
        // Runs last, so the default only changes after the bytes are in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Maps a RingtoneManager type to a public folder name. Any other value throws, which covers
     * the -1 default.
     */
    private static String directoryFor(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Unknown ringtone type " + type);
        }
    }

    /** The last segment of the item's uri, made safe as a file name. */
    private static String fileName(AudioItem item) throws IOException {
        String name;
        if (item.isAsset()) {
            // Asset uris are plain relative paths, so the name is everything after the last slash;
            // with no slash, lastIndexOf gives -1 and the whole string is used.
            name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        } else {
            name = Uri.parse(item.uri).getLastPathSegment();
        }
        // Slashes, backslashes and NUL are replaced so the name stays inside the chosen folder.
        if (name != null)
            name = name.replace('/', '_').replace('\\', '_').replace('\0', '_').trim();
        // "." and ".." would name the folder itself or its parent, so they are rejected along with
        // empty names.
        if ((name == null) || (name.length() == 0) || ".".equals(name) || "..".equals(name))
            throw new IOException("No file name in " + item.uri);
        return name;
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        // With no dot there is no extension, and the MIME_TYPE column is left unset.
        if (dot < 0)
            return null;
        // Lower-cased for the lookup, so "TONE.MP3" is looked up as "mp3".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** Copies the track to file through a temporary file, so a failed copy leaves nothing behind. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // The temporary file sits in the same folder as the target, so renameTo only moves it
        // within that directory.
        File part = new File(file.getPath() + ".part");
        InputStream in = open(item, folder);
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                write(in, out);
            } finally {
                out.close();
            }
            // The old file is removed first, because renameTo may fail when the target exists.
            if (file.exists() && !file.delete())
                throw new IOException("Cannot replace " + file);
            if (!part.renameTo(file))
                throw new IOException("Cannot create " + file);
            copied = true;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // The copy is complete or already failed.
            }
            // copied becomes true only after the rename, so any earlier failure deletes the
            // partial file.
            if (!copied)
                part.delete();
        }
    }

    /** The track's bytes: an asset, under the folder when one is given, or a web file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // For example, folder "audio" with uri "bell.mp3" opens the asset "audio/bell.mp3".
            if ((folder != null) && !"".equals(folder))
                path = folder + "/" + path;
            return getAssets().open(path);
        } else if (item.hasWebUri()) {
            final HttpURLConnection connection = Downloader.open(item.uri, USER_AGENT);
            try {
                // The wrapper ties disconnect to close, so closing the stream also releases the
                // connection.
                return new java.io.FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        connection.disconnect();
                    }
                };
            } catch (IOException e) {
                // If the response cannot be read, no stream reaches the caller, so the connection
                // is released here.
                connection.disconnect();
                throw e;
            }
        }
        // Reached for items that are neither assets nor web uris.
        throw new IOException("Cannot copy " + item.uri);
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; it neither flushes nor closes, so the
        // caller owns both streams.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
