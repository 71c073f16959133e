/*
 * Carries one media item's descriptive fields, such as titles, cast, area, cover, brief and
 * episode counts, together with a list of PlatformBean entries, as serializable data. Each setter
 * stores its argument as given and each getter returns the stored field, so no value is derived
 * from another or checked against it. The platform list is shared by reference rather than copied,
 * so the bean and whoever passed in the list both see later changes to it.
 */
package com.bratetia.cilixingqiu.spider.entry.Banner;

import java.io.Serializable;
import java.util.List;

public class MsgBean implements Serializable {
    /**
     * Fixed serialization id, so streams written earlier still deserialize as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -5737765639324318824L;
    private String title;
    private String subtitle;
    private String url;
    private String type;
    private String actor;
    private String tvType;
    private String brief;
    /**
     * Stays null until setPlatform is called; the list reference is kept exactly as passed in.
     */
    private List<PlatformBean> platform;
    private String cacheType;
    private String cover;
    /**
     * Primitive fields default to 0 or false while nothing has set them.
     */
    private int finish;
    private boolean getMore;
    private String number;
    private String area;
    private int latestEp;
    private int totalEp;

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getActor() {
        return actor;
    }

    public String getArea() {
        return area;
    }

    public String getBrief() {
        return brief;
    }

    public String getCacheType() {
        return cacheType;
    }

    public String getCover() {
        return cover;
    }

    public int getFinish() {
        return finish;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the same list object that was stored, so adding or removing entries through it
     * changes this bean.
     */
    public List<PlatformBean> getPlatform() {
        return platform;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTvType() {
        return tvType;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGetMore() {
        return getMore;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setCacheType(String cacheType) {
        this.cacheType = cacheType;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public void setGetMore(boolean getMore) {
        this.getMore = getMore;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPlatform(List<PlatformBean> platform) {
        this.platform = platform;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTvType(String tvType) {
        this.tvType = tvType;
    }
}
