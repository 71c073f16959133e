// Stand-in for Cling's org.fourthline.cling.model.meta.Device: a UPnP device with its type, details and services.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.types.DeviceType;

public class Device {

    private final String udn;
    private final DeviceType type;
    private final DeviceDetails details;
    private final List<Service> services = new ArrayList<>();

    public Device(String udn, DeviceType type, DeviceDetails details) {
        this.udn = udn;
        this.type = type;
        this.details = details;
    }

    public String getUdn() {
        return udn;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public String getDisplayString() {
        return type.getType() + " " + udn;
    }

    /** The devices of the given type among this one (this stand-in has no embedded devices); never null. */
    public Device[] findDevices(DeviceType deviceType) {
        return type.implementsVersion(deviceType) ? new Device[]{this} : new Device[0];
    }

    public void addService(Service service) {
        services.add(service);
    }

    /** The service of the given short type ("AVTransport"), or null. */
    public Service findService(String serviceType) {
        for (Service service : services) {
            // Compares the fourth colon-separated part, so a type of
            // urn:schemas-upnp-org:service:AVTransport:1 matches "AVTransport"; Cling's
            // findService takes a ServiceType or ServiceId instead.
            if (service.getServiceType().split(":")[3].equals(serviceType)) {
                return service;
            }
        }
        return null;
    }
}
