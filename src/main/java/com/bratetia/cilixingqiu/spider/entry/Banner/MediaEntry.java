/*
 * Groups a list of MsgBean items with a type string and a list flag as one serializable value;
 * nothing here filters, sorts or validates the items.
 */
package com.bratetia.cilixingqiu.spider.entry.Banner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaEntry implements Serializable {
    private String type;
    private boolean list;
    private int result;
    /**
     * Starts as an empty ArrayList, so getMsg returns a non-null list until setMsg stores another
     * reference, which may be null.
     */
    private List<MsgBean> msg = new ArrayList<>();

    public List<MsgBean> getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public void setMsg(List<MsgBean> msg) {
        this.msg = msg;
    }

    public void setType(String type) {
        this.type = type;
    }
}
