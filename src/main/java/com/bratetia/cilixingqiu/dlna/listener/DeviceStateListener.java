/*
 * Receives a device's playback state changes and its progress and position updates.
 */
package com.bratetia.cilixingqiu.dlna.listener;

import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;

public interface DeviceStateListener {

    void onStateChanged(DeviceInfo device, int state);

    void onProgressChanged(DeviceInfo device, int progress, int position);

}
