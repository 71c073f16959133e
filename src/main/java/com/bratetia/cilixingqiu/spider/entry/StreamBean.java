/*
 * Pairs a TorrentStream from the torrentstream library with a hash string and a pause flag as one
 * value with plain accessors.
 */
package com.bratetia.cilixingqiu.spider.entry;

import com.github.se_bastiaan.torrentstream.TorrentStream;

import java.io.Serializable;

public class StreamBean implements Serializable {
    /**
     * Null until setTorrentStream is called; the bean only holds the reference and never starts or
     * stops the stream.
     */
    private TorrentStream torrentStream;
    /**
     * Starts true, so a new bean reports paused until setPause(false) is called.
     */
    private boolean pause = true;
    private String hash = "";

    public String getHash() {
        return hash;
    }

    public TorrentStream getTorrentStream() {
        return torrentStream;
    }

    public boolean isPause() {
        return pause;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public void setTorrentStream(TorrentStream torrentStream) {
        this.torrentStream = torrentStream;
    }
}
