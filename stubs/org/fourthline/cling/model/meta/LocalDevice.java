// Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice: a device hosted by this program.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {

    public LocalDevice(String udn, DeviceType type, DeviceDetails details) {
        super(udn, type, details);
    }
}
