/*
 * Stores a title, a number string and two integer positions, platform and source, as serializable
 * data with plain accessors.
 */
package com.bratetia.cilixingqiu.spider.entry;

import java.io.Serializable;

public class RecordBean implements Serializable {
    private String title = "", num = "";
    /**
     * Both positions start at 0; setters store any int, negative included, without checks.
     */
    private int platformPosition=0,sourcePosition=0;

    public String getNum() {
        return num;
    }
    public int getPlatformPosition() {
        return platformPosition;
    }
    public int getSourcePosition() {
        return sourcePosition;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setPlatformPosition(int platformPosition) {
        this.platformPosition = platformPosition;
    }
    public void setSourcePosition(int sourcePosition) {
        this.sourcePosition = sourcePosition;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
