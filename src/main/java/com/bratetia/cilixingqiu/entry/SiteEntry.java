/*
 * Serializable data holder for one site record, matched to a SITE_ENTRY row through SiteEntryDao:
 * site name, url, uid, secret, share, cover and a saved flag. The getters and setters do no
 * checking, and every field except saved may be null.
 */
package com.bratetia.cilixingqiu.entry;

import java.io.Serializable;

public class SiteEntry implements Serializable {

    private static final long serialVersionUID = 3983718040649652297L;
    

    /**
     * Null until SiteEntryDao inserts the row and copies back its row id.
     */
    private Long id;

    //站点信息
    private String site;

    private String url;

    /**
     * A boxed Long, so a missing uid can be stored as NULL.
     */
    private Long uid;

    private String secret;

    private String share;

    private String cover;

    /**
     * Persisted as INTEGER 0 or 1 in a NOT NULL column.
     */
    private boolean saved;

    /**
     * Argument order matches cursor columns 0 to 7 as read by SiteEntryDao.readEntity.
     */
    public SiteEntry(Long id, String site, String url, Long uid, String secret,
            String share, String cover, boolean saved) {
        this.id = id;
        this.site = site;
        this.url = url;
        this.uid = uid;
        this.secret = secret;
        this.share = share;
        this.cover = cover;
        this.saved = saved;
    }

    public SiteEntry() {
    }


    public String getCover() {
        return this.cover;
    }

    public Long getId() {
        return this.id;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public String getSecret() {
        return this.secret;
    }


    public String getShare() {
        return this.share;
    }

    public String getSite() {
        return this.site;
    }

    public Long getUid() {
        return this.uid;
    }

    public String getUrl() {
        return this.url;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
