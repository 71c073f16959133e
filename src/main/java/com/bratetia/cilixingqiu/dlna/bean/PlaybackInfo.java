/*
 * Holds what is needed to play one item: its URL, cover and start position, which stays 0 unless
 * setPosition is called; title can be read but has no setter in this class.
 */
package com.bratetia.cilixingqiu.dlna.bean;

public class PlaybackInfo {
    private String url;
    private String title;
    private String cover;
    private int position = 0;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public String getCover() {
        return cover;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
