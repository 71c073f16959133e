// Stands in for TorrentStream's TorrentOptions (the library is not served): where a stream keeps its files.
package com.github.se_bastiaan.torrentstream;

import java.io.File;

public class TorrentOptions {
    File saveLocation;
    boolean removeFilesAfterStop;

    public static class Builder {
        private final TorrentOptions options = new TorrentOptions();

        public Builder saveLocation(File saveLocation) {
            options.saveLocation = saveLocation;
            return this;
        }

        public Builder removeFilesAfterStop(Boolean removeFilesAfterStop) {
            options.removeFilesAfterStop = removeFilesAfterStop;
            return this;
        }

        public TorrentOptions build() {
            return options;
        }
    }
}
