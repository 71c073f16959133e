// Stands in for jlibtorrent's TorrentStatus: one snapshot of a torrent's transfer.
package com.frostwire.jlibtorrent;

public final class TorrentStatus {
    private final boolean finished;
    private final float progress;
    private final long totalDone;
    private final int numSeeds;
    private final int downloadRate;

    TorrentStatus(boolean finished, float progress, long totalDone, int numSeeds, int downloadRate) {
        this.finished = finished;
        this.progress = progress;
        this.totalDone = totalDone;
        this.numSeeds = numSeeds;
        this.downloadRate = downloadRate;
    }

    /** Every file not set to IGNORE is complete. */
    public boolean isFinished() {
        return finished;
    }

    /** Share of the wanted bytes on disk, 0..1. */
    public float progress() {
        return progress;
    }

    public long totalDone() {
        return totalDone;
    }

    public int numSeeds() {
        return numSeeds;
    }

    /** Bytes per second. */
    public int downloadRate() {
        return downloadRate;
    }
}
