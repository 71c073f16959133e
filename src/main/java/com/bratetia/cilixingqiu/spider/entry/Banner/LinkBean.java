/*
 * Holds one link entry as plain serializable data: a title, a URL, a number string and a selection
 * flag, read through getters and changed through setters with no checks or conversions.
 */
package com.bratetia.cilixingqiu.spider.entry.Banner;

import java.io.Serializable;

public class LinkBean implements Serializable {
    private String title;
    private String url;
    private String number;
    /**
     * Primitive flag, so it starts false until setChoice is called.
     */
    private boolean choice;

    public String getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
