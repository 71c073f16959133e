/*
 * Receives the outcome of a connection attempt: connected, disconnected or failed.
 */
package com.bratetia.cilixingqiu.dlna.listener;

public interface ConnectionListener {
    void onDisconnected();
    void onConnected();
    void onFailed();
}
