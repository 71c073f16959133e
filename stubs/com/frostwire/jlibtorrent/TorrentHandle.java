// Stands in for jlibtorrent's TorrentHandle: one torrent's transfer, fetching its files' bytes from the stand-in seed.
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class TorrentHandle {
    private final TorrentInfo info;
    private final File saveDir;
    private final String seedUrl;
    private final File resumeFile;
    private final long[] done;
    private final Priority[] priorities;
    private volatile boolean stopped;
    private volatile HttpURLConnection connection;
    private int seeds;
    private int rate;
    private long rateBytes;
    private long rateStart;
    private long lastData;

    /** seedUrl serves file i at seedUrl/i; what an earlier run left on disk is kept in a resume file. */
    public TorrentHandle(TorrentInfo info, File saveDir, String seedUrl, File resumeFile) {
        this.info = info;
        this.saveDir = saveDir;
        this.seedUrl = seedUrl;
        this.resumeFile = resumeFile;
        done = new long[info.numFiles()];
        priorities = new Priority[info.numFiles()];
        Arrays.fill(priorities, Priority.NORMAL);
        loadResume();
    }

    /**
     * Computed here from the bytes on disk of the files not set to IGNORE. It reports finished
     * once all of them are complete and progress 1 when none is wanted, and the rate drops to 0
     * after two seconds without data. The library's status comes from the libtorrent session
     * instead.
     */
    public synchronized TorrentStatus status() {
        long wanted = 0, wantedDone = 0, total = 0;
        for (int i = 0; i < done.length; i++) {
            total += done[i];
            if (priorities[i] != Priority.IGNORE) {
                wanted += info.files().sizes[i];
                wantedDone += done[i];
            }
        }
        long now = System.currentTimeMillis();
        int r = now - lastData > 2000 ? 0 : rate > 0 ? rate : (int) (rateBytes * 1000 / Math.max(1, now - rateStart));
        return new TorrentStatus(wantedDone == wanted, wanted == 0 ? 1f : (float) wantedDone / wanted, total, seeds, r);
    }

    /** Bytes on disk per file. */
    public synchronized long[] fileProgress() {
        return done.clone();
    }

    public synchronized Priority[] filePriorities() {
        return priorities.clone();
    }

    public synchronized void prioritizeFiles(Priority[] wanted) {
        System.arraycopy(wanted, 0, priorities, 0, priorities.length);
        notifyAll();
        saveResume();
    }

    public String name() {
        return info.name();
    }

    public TorrentInfo torrentFile() {
        return info;
    }

    /** Fetches the wanted files in index order until stop(); runs on the stream's thread. */
    public void run() {
        while (!stopped) {
            int next = -1;
            synchronized (this) {
                // The lowest-index unfinished wanted file goes first, while libtorrent fetches
                // pieces across all wanted files, rarest first by default.
                for (int i = 0; i < done.length && next < 0; i++) {
                    if (priorities[i] != Priority.IGNORE && done[i] < info.files().sizes[i]) next = i;
                }
                if (next < 0) {
                    seeds = 0;
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            try {
                fetch(next);
            } catch (IOException e) {
                synchronized (this) {
                    seeds = 0;
                }
                try {
                    if (!stopped) Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        saveResume();
    }

    /** Ends run() and drops the connection to the seed. */
    public void stop() {
        stopped = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        synchronized (this) {
            notifyAll();
        }
    }

    private void fetch(int index) throws IOException {
        File file = new File(saveDir, info.files().filePath(index));
        long size = info.files().sizes[index];
        long from;
        synchronized (this) {
            from = done[index];
        }
        HttpURLConnection c = (HttpURLConnection) new URL(seedUrl + "/" + index).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        connection = c;
        if (stopped) return;
        file.getParentFile().mkdirs();
        try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (from > 0 && c.getResponseCode() != 206) throw new IOException("seed ignored the range");
            // the whole length at once, as libtorrent allocates it; the bytes arrive from byte 0 on
            if (out.length() < size) out.setLength(size);
            out.seek(from);
            synchronized (this) {
                // The seed count is only ever 0 or 1 here, for the one HTTP seed, while libtorrent
                // counts the seeds it is connected to.
                seeds = 1;
            }
            byte[] buffer = new byte[65536];
            long saved = from;
            int n;
            while (from < size && (n = in.read(buffer)) > 0) {
                n = (int) Math.min(n, size - from);
                out.write(buffer, 0, n);
                from += n;
                synchronized (this) {
                    done[index] = from;
                    count(n);
                    if (stopped || priorities[index] == Priority.IGNORE) break;
                }
                if (from - saved >= 1 << 20) {
                    saveResume();
                    saved = from;
                }
            }
        } finally {
            connection = null;
            c.disconnect();
        }
        saveResume();
        if (from < size && !stopped && priorities[index] != Priority.IGNORE) throw new IOException("seed closed early");
    }

    private void count(int n) {
        long now = System.currentTimeMillis();
        if (now - lastData > 2000) {
            rate = 0;
            rateBytes = 0;
            rateStart = now;
        }
        lastData = now;
        rateBytes += n;
        if (now - rateStart >= 1000) {
            rate = (int) (rateBytes * 1000 / (now - rateStart));
            rateBytes = 0;
            rateStart = now;
        }
    }

    /** One line per file: bytes on disk, then its priority. */
    private void loadResume() {
        try {
            List<String> lines = Files.readAllLines(resumeFile.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < done.length && i < lines.size(); i++) {
                String[] fields = lines.get(i).split(" ");
                File file = new File(saveDir, info.files().filePath(i));
                // a file deleted since then is fetched again
                done[i] = Math.min(Long.parseLong(fields[0]), file.exists() ? file.length() : 0);
                priorities[i] = Priority.valueOf(fields[1]);
            }
        } catch (IOException | RuntimeException e) {
            Arrays.fill(done, 0);
            Arrays.fill(priorities, Priority.NORMAL);
        }
    }

    private synchronized void saveResume() {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < done.length; i++) {
            lines.append(done[i]).append(' ').append(priorities[i]).append('\n');
        }
        // a stream, not a channel: a stop that interrupts the thread must not lose it
        try (FileOutputStream out = new FileOutputStream(resumeFile)) {
            out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // only costs a fetch again after the next start
        }
    }
}
