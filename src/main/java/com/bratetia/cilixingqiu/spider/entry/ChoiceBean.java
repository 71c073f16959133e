/*
 * Holds one selectable source entry: a folder id, title, region, source string, a choice flag and
 * the class name of the item it was read from, as serializable data with plain accessors.
 */
package com.bratetia.cilixingqiu.spider.entry;

import java.io.Serializable;

public class ChoiceBean implements Serializable {
    /**
     * Fixed serialization id so earlier serialized instances still load while fields stay
     * compatible.
     */
    private static final long serialVersionUID = 6997923689031413644L;
    private long folderId;
    private String title;
    private String region;
    private String source;
    /**
     * Primitive flag, false until setChoice is called.
     */
    private boolean choice;

    // the class of the play-line item it was read from
    private String className;

    public String getRegion() {
        return region;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
