/*
 * Holds one search-result row: title, subtitle, time, rate, hash, magnet and torrent links, page
 * URL, peer text, a choice index, category, image URL and brief, plus flags for play, copy,
 * collection, download and click. Most String fields start empty rather than null; rate, peer and
 * category start null. DownloadBean extends it, so these same fields also label a download.
 */
package com.bratetia.cilixingqiu.spider.entry;

import java.io.Serializable;

public class ListBean implements Serializable {
    /**
     * Flag defaults to false until setCache is called.
     */
    private boolean cache = false;
    private String title = "";
    private String subtitle = "";
    private String time = "";
    /**
     * Unlike the other strings, rate, peer and category are left null, so getRate and getPeer can
     * return null before their setters run.
     */
    private String rate;
    private String hash = "";
    private String magnetUrl = "";
    private String torrentUrl = "";
    private String url = "";
    private String peer;
    /**
     * An int value rather than a boolean flag; it starts at 0 and setChoice stores any int without
     * range checks.
     */
    private int choice;
    private String category;
    private String imageUrl = "";
    private String brief = "";

    /**
     * Action flags all start false; each setter changes only its own flag, with no coupling
     * between them.
     */
    private boolean play = false;
    private boolean copy = false;
    private boolean collection = false;
    private boolean download = false;
    private boolean click = false;

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBrief() {
        return brief;
    }

    public int getChoice() {
        return choice;
    }

    public String getHash() {
        return hash;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMagnetUrl() {
        return magnetUrl;
    }

    public String getPeer() {
        return peer;
    }

    public String getRate() {
        return rate;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCache() {
        return cache;
    }

    public boolean isClick() {
        return click;
    }

    public boolean isCopy() {
        return copy;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMagnetUrl(String magnetUrl) {
        this.magnetUrl = magnetUrl;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
