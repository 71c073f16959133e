// Stands in for TorrentStream's TorrentStream: one torrent per instance, its metadata and files fetched from the
// stand-in seed (system property standin.seed) instead of a swarm.
package com.github.se_bastiaan.torrentstream;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TorrentStream {
    private final TorrentOptions options;
    private volatile boolean streaming;
    private volatile Torrent currentTorrent;
    private volatile TorrentHandle handle;
    private volatile File resumeFile;
    private Thread worker;

    private TorrentStream(TorrentOptions options) {
        this.options = options;
    }

    public static TorrentStream init(TorrentOptions options) {
        return new TorrentStream(options);
    }

    /** Starts in the background; the torrent shows in getCurrentTorrent() once its metadata is in. */
    public synchronized void startStream(String magnetUri) {
        if (streaming) return;
        streaming = true;
        worker = new Thread(() -> stream(magnetUri), "torrent-stream");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Stops the transfer; the files stay unless the options say otherwise. */
    public void stopStream() {
        Thread thread;
        synchronized (this) {
            if (!streaming) return;
            streaming = false;
            thread = worker;
            worker = null;
        }
        TorrentHandle h = handle;
        if (h != null) h.stop();
        thread.interrupt();
        try {
            thread.join(15000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        currentTorrent = null;
        handle = null;
        if (options.removeFilesAfterStop && h != null) {
            for (int i = 0; i < h.torrentFile().numFiles(); i++) {
                new File(options.saveLocation, h.torrentFile().files().filePath(i)).delete();
            }
            resumeFile.delete();
        }
    }

    public Torrent getCurrentTorrent() {
        return currentTorrent;
    }

    private void stream(String magnetUri) {
        // Only a magnet link carrying a btih hash is handled here; any other string ends the
        // thread with no torrent while isStreaming() stays true, whereas the TorrentStream library
        // also accepts torrent file URLs and local paths.
        int at = magnetUri.indexOf("xt=urn:btih:");
        if (at < 0) return;
        String hash = magnetUri.substring(at + 12).split("&")[0].toLowerCase(Locale.ROOT);
        String seedUrl = System.getProperty("standin.seed", "http://127.0.0.1:8080/seed") + "/" + hash;
        TorrentInfo info = null;
        while (streaming && info == null) {
            try {
                info = fetchInfo(seedUrl);
            } catch (IOException e) {
                // no seed yet: ask again, as a client keeps looking for peers
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
        if (info == null) return;
        options.saveLocation.mkdirs();
        resumeFile = new File(options.saveLocation, "." + hash + ".resume");
        TorrentHandle h = new TorrentHandle(info, options.saveLocation, seedUrl, resumeFile);
        synchronized (this) {
            if (!streaming) return;
            handle = h;
        }
        Torrent torrent = new Torrent(h);
        currentTorrent = torrent;
        torrent.state = Torrent.State.STREAMING;
        h.run();
    }

    private static TorrentInfo fetchInfo(String seedUrl) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(seedUrl).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try (Reader reader = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject meta = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray files = meta.getAsJsonArray("files");
            String[] paths = new String[files.size()];
            long[] sizes = new long[files.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = files.get(i).getAsJsonObject().get("path").getAsString();
                sizes[i] = files.get(i).getAsJsonObject().get("length").getAsLong();
            }
            return new TorrentInfo(meta.get("name").getAsString(), paths, sizes);
        } catch (RuntimeException e) {
            throw new IOException("bad metadata", e);
        } finally {
            c.disconnect();
        }
    }
}
