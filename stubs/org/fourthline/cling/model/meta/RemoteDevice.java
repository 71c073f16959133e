// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice: a device found on the network.
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

    private final URL descriptorURL;

    public RemoteDevice(URL descriptorURL, String udn, DeviceType type, DeviceDetails details) {
        super(udn, type, details);
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
