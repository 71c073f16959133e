/*
 * Serializable data holder for one cached list, matched to a CACHE_ENTRY row through
 * CacheEntryDao: a source type, a pool page number, a scroll offset, and the message and file
 * lists. The two lists are stored in the table as text written by converters, so the class itself
 * only holds plain getters and setters.
 */
package com.bratetia.cilixingqiu.entry;

import com.bratetia.cilixingqiu.entry.bean.FileBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import java.io.Serializable;
import java.util.List;

public class CacheEntry implements Serializable {
    private static final long serialVersionUID = 7065301096779088432L;

    /**
     * Null until CacheEntryDao inserts the row and copies back the SQLite row id.
     */
    private Long id;

    /**
     * The column is UNIQUE, so at most one stored entry exists per type.
     */
    private String type;  //源的类型

    private int position;//池子的页数

    private int offset;  //当前列表看到的位置

    private List<MsgBean> msgList;  //真正的数据

    private List<FileBean> fileList;  //真正的数据

    /**
     * Argument order matches the column order in which CacheEntryDao.readEntity passes values from
     * the cursor.
     */
    public CacheEntry(Long id, String type, int position, int offset,
            List<MsgBean> msgList, List<FileBean> fileList) {
        this.id = id;
        this.type = type;
        this.position = position;
        this.offset = offset;
        this.msgList = msgList;
        this.fileList = fileList;
    }

    public CacheEntry() {
    }

    public List<FileBean> getFileList() {
        return this.fileList;
    }

    public Long getId() {
        return this.id;
    }

    public List<MsgBean> getMsgList() {
        return this.msgList;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getPosition() {
        return this.position;
    }

    public String getType() {
        return this.type;
    }

    public void setFileList(List<FileBean> fileList) {
        this.fileList = fileList;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMsgList(List<MsgBean> msgList) {
        this.msgList = msgList;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setType(String type) {
        this.type = type;
    }
}
