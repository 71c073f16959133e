// Stands in for jlibtorrent's FileStorage: the files of a torrent, paths relative to the save folder.
package com.frostwire.jlibtorrent;

public final class FileStorage {
    final String[] paths;
    final long[] sizes;

    FileStorage(String[] paths, long[] sizes) {
        this.paths = paths;
        this.sizes = sizes;
    }

    public String filePath(int index) {
        return paths[index];
    }
}
