/*
 * A plain bean of four capability flags plus the device's FunctionType. Each flag reads false
 * until a setter turns it on, so a frame that never sets a flag leaves it off.
 */
package devicefunction;

/**
 * What a function device reports that it can do, decoded by EcgProtocol from its capability frame.
 */
public class DeviceCapabilities {
    private boolean hr;
    private boolean ecg;
    private boolean hrv;
    private boolean haveRecord;
    /**
     * null until setDevType is called.
     */
    private FunctionType devType;

    public boolean isHR() {
        return hr;
    }

    public void setHR(boolean hr) {
        this.hr = hr;
    }

    public boolean isECG() {
        return ecg;
    }

    public void setECG(boolean ecg) {
        this.ecg = ecg;
    }

    public boolean isHRV() {
        return hrv;
    }

    public void setHRV(boolean hrv) {
        this.hrv = hrv;
    }

    public boolean isHaveRecord() {
        return haveRecord;
    }

    public void setHaveRecord(boolean haveRecord) {
        this.haveRecord = haveRecord;
    }

    public FunctionType getDevType() {
        return devType;
    }

    public void setDevType(FunctionType devType) {
        this.devType = devType;
    }
}
