/*
 * Holds the values that one info sync collects; DeviceController fills it through these setters
 * and hands it to onDeviceInfo, and the class offers no getters.
 */
package bledevice;

public class DeviceInfo {

    /**
     * -1 means no battery value was stored, as happens when the power step times out.
     */
    private int power = -1;
    /**
     * Each stays null until its answer arrives; the three version fields can be set twice in one
     * sync, and the last call wins.
     */
    private String customerName = null, macString = null, otaMacString = null,
            firmwareVersion = null, hardwareVersion = null, manufacturerName = null,
            modelString = null, serialNumber = null, softwareVersion = null;
    private byte[] systemData = null;

    public void setPower(int power){
        this.power = power;
    }

    public void setCustomerName(String name){
        this.customerName = name;
    }

    public void setMacString(String mac){ this.macString = mac; }

    public void setOtaMacString(String mac){ this.otaMacString = mac; }

    public void setFirmwareVersion(String firmwareVersion){ this.firmwareVersion = firmwareVersion; }

    public void setHardwareVersion(String hardwareVersion){ this.hardwareVersion = hardwareVersion; }

    public void setManufacturerName(String name){ this.manufacturerName = name; }

    public void setModelString(String modelString){ this.modelString = modelString; }

    public void setSerialNumber(String serial){ this.serialNumber = serial; }

    public void setSoftwareVersion(String softwareVersion){ this.softwareVersion = softwareVersion; }

    /**
     * Keeps the caller's array itself, so later changes to that array show here.
     */
    public void setSystemData(byte[] systemData){ this.systemData = systemData; }

}
