/*
 * Mutable record of a device: an id, machine id and name, plus three int codes for license tier,
 * infection state and device kind, whose values are the constants declared here. The constructor
 * sets every field, and the setters replace them one at a time. Only isPaidDesktop combines
 * fields.
 */
package com.dorrevex.secureaplus.model;

public class DeviceInfo {

    public static final int DEVICE_CLEAN = 0;
    public static final int DEVICE_INFECTED = 1;
    public static final int DEVICE_TYPE_DESKTOP = 0;
    public static final int DEVICE_TYPE_MOBILE = 1;
    public static final int TYPE_ESSENTIALS = 1;
    public static final int TYPE_LITE = 0;
    public static final int TYPE_PRO = 2;

    private String id;
    private String machineId;
    private String machineName;
    /**
     * Expected to hold a TYPE_ value: 0 lite, 1 essentials, 2 pro; the setter accepts any int.
     */
    private int type;
    private int infected;
    private int deviceType;

    public DeviceInfo(String id, String machineId, String machineName, int type, int infected, int deviceType) {
        this.id = id;
        this.machineId = machineId;
        this.machineName = machineName;
        this.type = type;
        this.infected = infected;
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getId() {
        return id;
    }

    public int getInfected() {
        return infected;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getMachineName() {
        return machineName;
    }

    public int getType() {
        return type;
    }

    public boolean isPaidDesktop() {

        // True only for a desktop on a paid tier. For example, deviceType 0 with type 2 gives
        // true, deviceType 0 with type 0 gives false, and deviceType 1 gives false whatever the
        // type.
        return deviceType == DEVICE_TYPE_DESKTOP && (type == TYPE_ESSENTIALS || type == TYPE_PRO);
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInfected(int infected) {
        this.infected = infected;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setType(int type) {
        this.type = type;
    }
}
