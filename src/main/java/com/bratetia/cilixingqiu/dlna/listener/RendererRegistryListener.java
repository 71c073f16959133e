/*
 * Turns registry events into one abstract callback that receives the current list of media
 * renderers. On each local or remote add or remove, it rescans every device the registry holds,
 * keeps those that are or contain a MediaRenderer, wraps each in a DeviceInfo, hands the list to
 * onDevicesUpdated and only then calls the overridable per-device hook. updateDevices runs the
 * same filtering on any collection a caller supplies. All other registry events are ignored.
 */
package com.bratetia.cilixingqiu.dlna.listener;

import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public abstract class RendererRegistryListener implements RegistryListener {
    /**
     * Device type matched against each device and its embedded devices in collectRenderers.
     */
    private final DeviceType rendererType = new UDADeviceType("MediaRenderer");

    /**
     * 收集设备
     */
    private List<DeviceInfo> collectRenderers(Collection<Device> devices) {
        // A new list is built on every call; an empty collection yields an empty list.
        List<DeviceInfo> results = new ArrayList<>();
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device dev = it.next();
            // A device with no renderer among it and its embedded devices is left out.
            if (dev.findDevices(rendererType).length == 0) {
                continue;
            }
            // The DeviceInfo wraps dev itself, not the renderer found inside it, so a root device
            // that merely contains a renderer is listed under its own name.
            results.add(new DeviceInfo(dev, getDeviceName(dev)));
        }
        return results;
    }

    /**
     * 获取设备名称，优先使用 friendlyName
     */
    private String getDeviceName(Device dev) {
        if (dev.getDetails() != null && dev.getDetails().getFriendlyName() != null) {
            return dev.getDetails().getFriendlyName();
        }
        // Reached when the device has no details or its details carry no friendly name.
        return dev.getDisplayString();
    }

    /**
     * Always receives the complete filtered list, never a single change, so an implementation can
     * replace whatever it showed before.
     */
    public abstract void onDevicesUpdated(List<DeviceInfo> list);

    /**
     * Empty hook run after onDevicesUpdated; the device passed may be local or remote and need not
     * be a renderer.
     */
    public void onDeviceAdded(Registry registry, Device device) {}

    public void onDeviceRemoved(Registry registry, Device device) {}

    /**
     * Lets a caller push a list built from its own collection; devices without a renderer are
     * dropped as for registry events.
     */
    public void updateDevices(Collection<Device> devices) {
        onDevicesUpdated(collectRenderers(devices));
    }

    /***************************** Listener ******************************/

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        // The list comes from the registry's full device set rather than being patched with this
        // one device, and the hook runs after it.
        onDevicesUpdated(collectRenderers(registry.getDevices()));
        onDeviceAdded(registry, device);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        onDevicesUpdated(collectRenderers(registry.getDevices()));
        onDeviceRemoved(registry, device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        onDevicesUpdated(collectRenderers(registry.getDevices()));
        onDeviceAdded(registry, device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        onDevicesUpdated(collectRenderers(registry.getDevices()));
        onDeviceRemoved(registry, device);
    }

    @Override
    public void afterShutdown() {}

    @Override
    public void beforeShutdown(Registry registry) {}

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception e) {}

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {}

    /**
     * Updates to an already known remote device do not produce a new list.
     */
    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {}

}
