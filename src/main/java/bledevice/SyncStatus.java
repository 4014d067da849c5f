/*
 * One done-flag per info item for a single sync; a flag is set either when the answer is stored or
 * when the step's one-second timer expires, and DeviceController counts the set flags to choose
 * the next step.
 */
package bledevice;

public class SyncStatus {

    /**
     * All start false and the code only ever sets them to true; each new sync uses a new instance
     * instead of resetting these.
     */
    private boolean powerSet = false, firmwareSet = false, hardwareSet = false,
            softwareSet = false, systemDataSet = false, modelSet = false, serialSet = false,
            manufacturerSet = false, versionSet = false, macSet = false, customerSet = false;

    /**
     * Eleven flags, each with a getter and a setter; their number must match expectedInfoCount in
     * DeviceController.
     */
    public boolean customerSet(){ return customerSet; }

    public boolean macSet(){ return macSet; }

    public boolean versionSet(){ return versionSet; }

    public boolean powerSet(){
        return powerSet;
    }

    public boolean firmwareSet(){
        return firmwareSet;
    }

    public boolean hardwareSet(){
        return hardwareSet;
    }

    public boolean manufacturerSet(){
        return manufacturerSet;
    }

    public boolean modelSet(){
        return modelSet;
    }

    public boolean serialSet(){
        return serialSet;
    }

    public boolean softwareSet(){
        return softwareSet;
    }

    public boolean systemDataSet(){
        return systemDataSet;
    }

    public void setCustomerSet(boolean customerSet) {
        this.customerSet = customerSet;
    }

    public void setMacSet(boolean macSet) {
        this.macSet = macSet;
    }

    public void setVersionSet(boolean versionSet) {
        this.versionSet = versionSet;
    }

    public void setPowerSet(boolean powerSet) {
        this.powerSet = powerSet;
    }

    public void setFirmwareSet(boolean firmwareSet) {
        this.firmwareSet = firmwareSet;
    }

    public void setHardwareSet(boolean hardwareSet) {
        this.hardwareSet = hardwareSet;
    }

    public void setManufacturerSet(boolean manufacturerSet) {
        this.manufacturerSet = manufacturerSet;
    }

    public void setModelSet(boolean modelSet) {
        this.modelSet = modelSet;
    }

    public void setSerialSet(boolean serialSet) {
        this.serialSet = serialSet;
    }

    public void setSoftwareSet(boolean softwareSet) {
        this.softwareSet = softwareSet;
    }

    public void setSystemDataSet(boolean systemDataSet) {
        this.systemDataSet = systemDataSet;
    }
}
