// Stand-in for Cling's org.fourthline.cling.registry.Registry: the devices known to the control point, and their listeners.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * A class here, built with the executor for listener calls; in Cling Registry is an interface got
 * from the UpnpService.
 */
public class Registry {

    private final Executor listenerExecutor;
    private final Map<String, RemoteDevice> devices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();

    /** Listeners are called through the executor. */
    public Registry(Executor listenerExecutor) {
        this.listenerExecutor = listenerExecutor;
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized boolean hasDevice(String udn) {
        return devices.containsKey(udn);
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            devices.put(device.getUdn(), device);
        }
        for (RegistryListener listener : listeners) {
            listenerExecutor.execute(() -> {
                if (listeners.contains(listener)) listener.remoteDeviceAdded(this, device);
            });
        }
    }

    public void removeDevice(RemoteDevice device) {
        synchronized (this) {
            devices.remove(device.getUdn());
        }
        for (RegistryListener listener : listeners) {
            listenerExecutor.execute(() -> {
                if (listeners.contains(listener)) listener.remoteDeviceRemoved(this, device);
            });
        }
    }
}
