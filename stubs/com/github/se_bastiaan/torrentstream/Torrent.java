// Stands in for TorrentStream's Torrent: a torrent whose metadata is in, with its handle.
package com.github.se_bastiaan.torrentstream;

import com.frostwire.jlibtorrent.TorrentHandle;

public class Torrent {
    public enum State {
        UNKNOWN,
        STARTING,
        STREAMING
    }

    private final TorrentHandle torrentHandle;
    volatile State state = State.STARTING;

    Torrent(TorrentHandle torrentHandle) {
        this.torrentHandle = torrentHandle;
    }

    public State getState() {
        return state;
    }

    /** The files' own names, by file index. */
    public String[] getFileNames() {
        String[] names = new String[torrentHandle.torrentFile().numFiles()];
        for (int i = 0; i < names.length; i++) {
            String path = torrentHandle.torrentFile().files().filePath(i);
            names[i] = path.substring(path.lastIndexOf('/') + 1);
        }
        return names;
    }

    public TorrentHandle getTorrentHandle() {
        return torrentHandle;
    }
}
