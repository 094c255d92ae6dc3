package com.mivorio.dev842139.app994893;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a file from the web to a local path, one worker thread per request, and reports by
 * local broadcasts. The file is written to its path plus ".part" and renamed once complete, so
 * the path only ever holds a whole file.
 * <p>
 * Request (no action): extras FROM_URI, TO_PATH, optional ACCEPT_HEADER (the Accept header),
 * UNACCEPTABLE_MIME_TYPES (a response of such a type is an error; "type/*" matches a whole
 * type), OVERWRITE (false keeps a file already at TO_PATH and reports it downloaded at once),
 * AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME and TIMESTAMP (echoed back). Action CANCEL with
 * FROM_URI stops every download of that URI.
 * <p>
 * Broadcasts, all with AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH and TIMESTAMP: DOWNLOADING;
 * PROGRESS (+ PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown); DOWNLOADED (+ AUTOPLAY,
 * AUTOPLAY_INTENT); CANCELLED; ERROR (+ ERROR_MESSAGE).
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.mivorio.dev842139.app994893.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL = 500;
    private static final int BUFFER_SIZE = 16 * 1024;

    /** The running downloads; touched on the main thread only. */
    private final List<Download> downloads = new ArrayList<Download>();
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent);
            } else {
                start(intent);
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads) {
            download.cancel();
        }
        downloads.clear();
        super.onDestroy();
    }

    private void start(Intent request) {
        Download download = new Download(request);
        if ((download.fromUri == null) || (download.fromUri.length() == 0)
                || (download.toPath == null) || (download.toPath.length() == 0)) {
            download.sendError("No URI or target path to download");
            return;
        }
        // A second request for a download that is running is answered by the running one.
        for (Download running : downloads) {
            if (running.toPath.equals(download.toPath) && running.fromUri.equals(download.fromUri) && !running.cancelled) {
                return;
            }
        }
        downloads.add(download);
        Thread thread = new Thread(download, "FileDownloader");
        thread.start();
    }

    private void cancel(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null) {
            return;
        }
        boolean found = false;
        for (Download download : downloads) {
            if (fromUri.equals(download.fromUri)) {
                download.cancel();
                found = true;
            }
        }
        if (!found) {
            // Nothing runs for the URI: it is reported cancelled, so a waiting status is cleared.
            Download none = new Download(request);
            none.send(none.event(BROADCAST_CANCELLED));
        }
    }

    private void finished(final Download download) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloads.remove(download);
                stopIfIdle();
            }
        });
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /** True when the content type (parameters left out) is one of the refused types. */
    static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if ((contentType == null) || (unacceptable == null)) {
            return false;
        }
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (refused == null) {
                continue;
            }
            String refusedType = refused.trim().toLowerCase(Locale.US);
            if (refusedType.endsWith("/*")) {
                if (type.startsWith(refusedType.substring(0, refusedType.length() - 1))) {
                    return true;
                }
            } else if (refusedType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** One download request and its worker. */
    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA_FROM_URI);
            toPath = request.getStringExtra(EXTRA_TO_PATH);
        }

        /** Stops the download; the connection is closed off the main thread. */
        void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }, "FileDownloader-cancel").start();
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                download();
            } finally {
                finished(this);
            }
        }

        private void download() {
            File target = new File(toPath);
            File part = new File(toPath + AudioCacheMap.PART_SUFFIX);
            if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile()) {
                part.delete();
                sendDownloaded();
                return;
            }
            send(event(BROADCAST_DOWNLOADING));
            HttpURLConnection c = null;
            try {
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                c = open();
                String contentType = c.getContentType();
                if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                    throw new IOException("Refused content type " + contentType + " from " + fromUri);
                }
                long total = contentLength(c);
                long done = copy(c, part, total);
                if (cancelled) {
                    part.delete();
                    send(event(BROADCAST_CANCELLED));
                    return;
                }
                if ((total > 0) && (done < total)) {
                    throw new IOException("Download of " + fromUri + " ended after " + done + " of " + total + " bytes");
                }
                if (!part.renameTo(target)) {
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                }
                sendDownloaded();
            } catch (IOException | RuntimeException e) {
                part.delete();
                if (cancelled) {
                    send(event(BROADCAST_CANCELLED));
                } else {
                    String message = e.getMessage();
                    sendError(((message != null) && (message.length() > 0)) ? message : e.toString());
                }
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /** Connects, following up to MAX_REDIRECTS redirects (also between http and https). */
        private HttpURLConnection open() throws IOException {
            URL url = new URL(fromUri);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            for (int redirects = 0; ; redirects++) {
                String protocol = url.getProtocol();
                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                    throw new IOException("Cannot download " + url + ": not an http or https URL");
                }
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                connection = c;
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(READ_TIMEOUT);
                if ((accept != null) && (accept.length() > 0)) {
                    c.setRequestProperty("Accept", accept);
                }
                int code = c.getResponseCode();
                if ((code == HttpURLConnection.HTTP_MOVED_PERM) || (code == HttpURLConnection.HTTP_MOVED_TEMP)
                        || (code == HttpURLConnection.HTTP_SEE_OTHER) || (code == 307) || (code == 308)) {
                    String location = c.getHeaderField("Location");
                    c.disconnect();
                    if ((location == null) || (location.length() == 0)) {
                        throw new IOException("HTTP " + code + " without a Location from " + url);
                    }
                    if (redirects >= MAX_REDIRECTS) {
                        throw new IOException("Too many redirects from " + fromUri);
                    }
                    url = new URL(url, location);
                    continue;
                }
                if ((code < 200) || (code >= 300)) {
                    String message = c.getResponseMessage();
                    c.disconnect();
                    throw new IOException("HTTP " + code + ((message != null) ? " " + message : "") + " from " + url);
                }
                return c;
            }
        }

        /** The body's length in bytes, 0 when unknown (or when the body arrives compressed). */
        private long contentLength(HttpURLConnection c) {
            String encoding = c.getContentEncoding();
            if ((encoding != null) && !"identity".equalsIgnoreCase(encoding)) {
                return 0;
            }
            String length = c.getHeaderField("Content-Length");
            if (length == null) {
                return 0;
            }
            try {
                long n = Long.parseLong(length.trim());
                return (n > 0) ? n : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** Writes the body to part, reporting progress; returns the bytes written. */
        private long copy(HttpURLConnection c, File part, long total) throws IOException {
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream in = c.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    sendProgress(0, total);
                    int n;
                    while (!cancelled && ((n = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now;
                            sendProgress(done, total);
                        }
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!cancelled) {
                sendProgress(done, total);
            }
            return done;
        }

        Intent event(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0L));
            return intent;
        }

        void send(Intent intent) {
            broadcastManager.sendBroadcast(intent);
        }

        private void sendProgress(long done, long total) {
            Intent intent = event(BROADCAST_PROGRESS);
            intent.putExtra(EXTRA_PROGRESS_BYTES, done);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            send(intent);
        }

        private void sendDownloaded() {
            Intent intent = event(BROADCAST_DOWNLOADED);
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(intent);
        }

        void sendError(String message) {
            Intent intent = event(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }
    }
}
