// Stand-in for Cling's org.fourthline.cling.binding.staging.MutableService: a service description being read.
package org.fourthline.cling.binding.staging;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;

public class MutableService {

    public String serviceType;
    public String serviceId;
    public URL descriptorURL;
    public URL controlURL;
    // action name -> its arguments as {name, direction}
    public final Map<String, List<String[]>> actions = new LinkedHashMap<>();

    public Service build(Device device) throws ValidationException {
        if (serviceType == null || serviceId == null || controlURL == null) {
            throw new ValidationException("Service without type, id or control URL");
        }
        Map<String, List<String>> inputs = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> action : actions.entrySet()) {
            if (action.getKey() == null || action.getKey().isEmpty()) {
                throw new ValidationException("Action without a name in " + serviceId);
            }
            List<String> names = new ArrayList<>();
            for (String[] argument : action.getValue()) {
                if (!"in".equals(argument[1]) && !"out".equals(argument[1])) {
                    throw new ValidationException("Argument " + argument[0] + " of " + action.getKey() + " has no direction");
                }
                // Only input argument names survive, in descriptor order; output arguments are
                // checked and then dropped, whereas Cling builds Action objects that hold
                // arguments of both directions.
                if ("in".equals(argument[1])) {
                    names.add(argument[0]);
                }
            }
            inputs.put(action.getKey(), names);
        }
        return new Service(device, serviceType, serviceId, descriptorURL, controlURL, inputs);
    }
}
