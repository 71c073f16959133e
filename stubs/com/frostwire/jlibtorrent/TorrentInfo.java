// Stands in for jlibtorrent's TorrentInfo: a torrent's metadata as the stand-in seed describes it.
package com.frostwire.jlibtorrent;

public final class TorrentInfo {
    private final String name;
    private final FileStorage files;

    /** A torrent of several files keeps them in a folder named after it, as BitTorrent does. */
    public TorrentInfo(String name, String[] paths, long[] sizes) {
        this.name = name;
        String[] stored = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            stored[i] = paths.length > 1 ? name + "/" + paths[i] : paths[i];
        }
        this.files = new FileStorage(stored, sizes);
    }

    public String name() {
        return name;
    }

    public int numFiles() {
        return files.paths.length;
    }

    public long totalSize() {
        long total = 0;
        for (long size : files.sizes) {
            total += size;
        }
        return total;
    }

    public FileStorage files() {
        return files;
    }
}
