/*
 * Holds one file inside a torrent for display and playback: title, size text, path, URL, sizes,
 * progress, play and choice flags, the torrent file index and a list of piece indexes, all
 * starting from non-null defaults.
 */
package com.bratetia.cilixingqiu.spider.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilmBean implements Serializable {
    /**
     * String fields start empty instead of null, so their getters return an empty string until
     * set.
     */
    private String title = "";
    private String size = "";
    private String path = "";
    private String url = "";
    private float doneSize = 0;
    private float totalSize = 0;
    private long progress = 0;
    /**
     * Boxed Booleans start false, so getPlay and getChoice return false, not null, unless a setter
     * passes null.
     */
    private Boolean play = false;
    private Boolean choice = false;
    /**
     * Defaults to 0 until setTorrentIndex is called; nothing here checks it against the torrent's
     * file count.
     */
    private int torrentIndex = 0;
    private List<Integer> pieceIndex = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public Boolean getPlay() {
        return play;
    }

    public long getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public float getTotalSize() {
        return totalSize;
    }

    public Boolean getChoice() {
        return choice;
    }

    public void setChoice(Boolean choice) {
        this.choice = choice;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlay(Boolean play) {
        this.play = play;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTorrentIndex(int torrentIndex) {
        this.torrentIndex = torrentIndex;
    }

    public void setTotalSize(float totalSize) {
        this.totalSize = totalSize;
    }
}
