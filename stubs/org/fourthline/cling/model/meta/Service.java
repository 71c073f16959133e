// Stand-in for Cling's org.fourthline.cling.model.meta.Service: a device's service, its URLs and its actions.
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class Service {

    private final Device device;
    private final String serviceType;
    private final String serviceId;
    private final URL descriptorURL;
    private final URL controlURL;
    // action name -> its input argument names, in order
    private final Map<String, List<String>> actions;

    public Service(Device device, String serviceType, String serviceId, URL descriptorURL, URL controlURL,
                   Map<String, List<String>> actions) {
        this.device = device;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.descriptorURL = descriptorURL;
        this.controlURL = controlURL;
        this.actions = actions;
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    public URL getControlURL() {
        return controlURL;
    }

    /** The input argument names of the action, or null when the service has no such action. */
    public List<String> getActionInputs(String action) {
        // Stands in for Cling's getAction(name), which returns an Action object; here only the
        // input names are kept.
        return actions.get(action);
    }
}
