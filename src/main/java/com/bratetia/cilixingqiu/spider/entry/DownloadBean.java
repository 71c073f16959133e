/*
 * Extends ListBean with the state of one torrent download: per-file names, priorities and
 * progress, counts of files and seeds, sizes, download rate, overall progress, pause and finish
 * flags and the torrent state type from the torrentstream library. Each setter stores its argument
 * as given and nothing here computes one value from another, so progress, totalDone and totalSize
 * only agree if callers set them together.
 */
package com.bratetia.cilixingqiu.spider.entry;

import com.frostwire.jlibtorrent.Priority;
import com.github.se_bastiaan.torrentstream.Torrent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the title, hash, magnet and URL fields from ListBean, so one object describes both the
 * listing and its download.
 */
public class DownloadBean extends ListBean implements Serializable{
    /**
     * Starts as an empty list and has no setter; changes go through the list that getFilePaths
     * returns.
     */
    private List<String> filePaths = new ArrayList<>();
    /**
     * These array references are stored and returned without copying, so writing into a returned
     * array changes this bean.
     */
    private String[] fileNames;
    private Priority[] filePriorities;
    private long[] fileProgress;
    private int downloadRate;
    private int numFiles;
    private int numSeeds;
    private long totalSize;
    private float progress;
    private long totalDone;
    /**
     * A new download reports paused until setPause(false) is called.
     */
    private boolean pause = true;
    private boolean finished = false;
    /**
     * Null until setTorrentState is called.
     */
    private Torrent.State torrentState;

    public int getDownloadRate() {
        return downloadRate;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public int getNumSeeds() {
        return numSeeds;
    }

    public float getProgress() {
        return progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long[] getFileProgress() {
        return fileProgress;
    }

    public Priority[] getFilePriorities() {
        return filePriorities;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPause() {
        return pause;
    }

    public Torrent.State getTorrentState() {
        return torrentState;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public void setDownloadRate(int downloadRate) {
        this.downloadRate = downloadRate;
    }

    public void setFilePriorities(Priority[] filePriorities) {
        this.filePriorities = filePriorities;
    }

    public void setFileProgress(long[] fileProgress) {
        this.fileProgress = fileProgress;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public void setNumSeeds(int numSeeds) {
        this.numSeeds = numSeeds;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setTorrentState(Torrent.State torrentState) {
        this.torrentState = torrentState;
    }

    public void setTotalDone(long totalDone) {
        this.totalDone = totalDone;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
