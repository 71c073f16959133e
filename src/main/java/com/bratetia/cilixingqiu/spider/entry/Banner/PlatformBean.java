/*
 * Describes one platform entry: a site, a link, a title, a selection flag and lists of ChoiceBean
 * and LinkBean entries, stored as serializable data with plain accessors.
 */
package com.bratetia.cilixingqiu.spider.entry.Banner;

import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.io.Serializable;
import java.util.List;

public class PlatformBean implements Serializable {
    /**
     * Fixed serialization id keeps earlier serialized instances readable while fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7126825612410193312L;
    private String site;
    private String link;
    private String title;
    /**
     * Boxed Boolean set to false, so getChoice returns false rather than null before any call,
     * though setChoice still accepts null.
     */
    private Boolean choice = false;
    private List<ChoiceBean> sources;

    /**
     * Null until setLinks stores a list; the reference is kept and returned as given.
     */
    private List<LinkBean> links;

    public String getLink() {
        return link;
    }

    public List<LinkBean> getLinks() {
        return links;
    }

    public String getSite() {
        return site;
    }

    public Boolean getChoice() {
        return choice;
    }

    public void setChoice(Boolean choice) {
        this.choice = choice;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinks(List<LinkBean> links) {
        this.links = links;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
