/*
 * Pairs one discovered UPnP device with its display name and keeps the connected flag, media id
 * and playback state that callers set on it; device and name come only from the two-argument
 * constructor, and the no-argument one leaves every field at its default.
 */
package com.bratetia.cilixingqiu.dlna.bean;

import java.io.Serializable;

import org.fourthline.cling.model.meta.Device;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = -6603890948354780749L;

    private boolean connected;
    private String mediaID;
    // 当前状态
    private int state = -1;
    private String oldMediaID;
    private Device device;
    private String name;

    public DeviceInfo() {}

    public DeviceInfo(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    public Device getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMediaId(String mediaId) {
        this.mediaID = mediaId;
    }

    public void setState(int state) {
        this.state = state;
    }
}
