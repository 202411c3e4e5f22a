package com.welveto.mahragnmix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each transfer on a thread of its own, and broadcasts its progress.
 * Action CANCEL with the FROM_URI of a running transfer stops it and removes the partial file.
 */
public class FileDownloader extends Service {

    private final Map<String, Thread> transfers = new ConcurrentHashMap<String, Thread>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
        if (from == null) {
            return START_NOT_STICKY;
        }
        if ("com.welveto.mahragnmix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Thread transfer = transfers.get(from);
            if (transfer != null) {
                transfer.interrupt();
            }
        } else {
            Thread transfer = new Thread(() -> {
                download(intent, from);
                transfers.remove(from, Thread.currentThread());
            });
            transfers.put(from, transfer);
            transfer.start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String from) {
        String to = intent.getStringExtra("com.welveto.mahragnmix.extra.TO_PATH");
        File file = new File(to);
        Intent result = new Intent("com.welveto.mahragnmix.FileDownloader.broadcast.ERROR");
        result.putExtra("com.welveto.mahragnmix.extra.FROM_URI", from);
        try {
            if (file.exists() && !intent.getBooleanExtra("com.welveto.mahragnmix.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + to);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                String accept = intent.getStringExtra("com.welveto.mahragnmix.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.welveto.mahragnmix.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type: " + type);
                }
                Intent downloading = new Intent("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADING");
                downloading.putExtra("com.welveto.mahragnmix.extra.FROM_URI", from);
                downloading.putExtra("com.welveto.mahragnmix.extra.TO_PATH", to);
                sendBroadcast(downloading);
                if (copy(connection.getInputStream(), file)) {
                    result.setAction("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADED");
                    result.putExtra("com.welveto.mahragnmix.extra.TO_PATH", to);
                    result.putExtra("com.welveto.mahragnmix.extra.AUTOPLAY", intent.getBooleanExtra("com.welveto.mahragnmix.extra.AUTOPLAY", false));
                } else {
                    file.delete();
                    result.setAction("com.welveto.mahragnmix.FileDownloader.broadcast.CANCELLED");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result.putExtra("com.welveto.mahragnmix.extra.ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(result);
    }

    /**
     * Returns false when the transfer is cancelled before the file is whole.
     */
    private static boolean copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.interrupted()) {
                    return false;
                }
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }
}
