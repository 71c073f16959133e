// Stands in for jlibtorrent's Priority (its jar needs native libraries): a file's download priority.
package com.frostwire.jlibtorrent;

public enum Priority {
    IGNORE,
    NORMAL
}
