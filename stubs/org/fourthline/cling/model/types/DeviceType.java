// Stand-in for Cling's org.fourthline.cling.model.types.DeviceType: a UPnP device type (namespace, type, version).
package org.fourthline.cling.model.types;

/**
 * Has no equals or hashCode, so equal types compare by identity here, unlike Cling's DeviceType.
 */
public class DeviceType {

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Reads "urn:NAMESPACE:device:TYPE:VERSION". */
    public static DeviceType valueOf(String urn) {
        String[] parts = urn.trim().split(":");
        if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("device")) {
            throw new IllegalArgumentException("Not a device type: " + urn);
        }
        return new DeviceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    public String getType() {
        return type;
    }

    /** Same namespace and type, at this version or a later one. */
    public boolean implementsVersion(DeviceType that) {
        return namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }
}
