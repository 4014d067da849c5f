/*
 * Holds the UUID strings as compile-time constants, so Java inlines them into the classes that
 * read them, and those must be rebuilt when a value changes. Many names are aliases of a few base
 * values, so editing a base such as DATA_UUID moves every alias with it.
 */
package ble;

/**
 * Characteristic UUIDs. Standard ones carry the Bluetooth SIG numbers; the SDK's own share one base
 * and differ in their first group.
 */
public class BleConstants {

    // Bluetooth SIG characteristics
    public static final String HEART_RATE = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String POWER = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_VERSION = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_VERSION = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_STRING = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String SYSTEM_DATA = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    // The SDK's own characteristics
    public static final String WRITE_UUID = "0000fe01-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String NOTIFY_UUID = "0000fe02-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String DATA_UUID = "0000fe03-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String AUX_UUID = "0000fe04-5a1c-4e6b-9f30-7d2c8b41e6a5";
    /**
     * DATA_UUID also answers to RECORD_NOTIFY, FRAME_CHARACTERISTIC, FRAME_NOTIFY_UUID and
     * BIKE_COMPUTER_NOTIFY_UUID: one characteristic in several roles.
     */
    public static final String DATA_NOTIFY = DATA_UUID;
    public static final String TRACKER_UUID = "0000fe06-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String OLD_TRACKER_UUID = "0000fe07-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String OLD_TRACKER_NOTIFY_UUID = "0000fe08-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String RECORD_NOTIFY = DATA_UUID;
    /**
     * FIND_PHONE and REAL_TIME_STEPS reuse the two old tracker characteristics.
     */
    public static final String FIND_PHONE = OLD_TRACKER_NOTIFY_UUID;
    public static final String REAL_TIME_STEPS = OLD_TRACKER_UUID;
    public static final String PELRILOR_UUID = "0000fe0c-5a1c-4e6b-9f30-7d2c8b41e6a5";
    /**
     * The PelriLor armband is notified on the tracker characteristic, not on one of its own.
     */
    public static final String PELRILOR_NOTIFY = TRACKER_UUID;
    public static final String PELRILOR_WRITE = "0000fe0e-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String PELRILOR_CHARACTERISTIC_UUID = "0000fe0f-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String COMMAND_CHARACTERISTIC = "0000fe10-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String DATA_FREQUENCY_CHARACTERISTIC = "0000fe11-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String FRAME_CHARACTERISTIC = DATA_UUID;
    public static final String REAL_TIME_HR_CHARACTERISTIC = AUX_UUID;
    /**
     * This is NOTIFY_UUID, whereas RESPONSE_CHARACTERISTIC_UUID below is KTBBQ_UUID, so the two
     * similar names point to different characteristics.
     */
    public static final String RESPONSE_CHARACTERISTIC = NOTIFY_UUID;
    /**
     * Acceleration shares its characteristic with PELRILOR_UUID.
     */
    public static final String ACCELERATION_CHARACTERISTIC = PELRILOR_UUID;
    public static final String BOXING_UUID = "0000fe16-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String AXIS_WRITE_UUID = "0000fe17-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String FRAME_NOTIFY_UUID = DATA_UUID;
    /**
     * AUX_UUID also carries REAL_TIME_HR_CHARACTERISTIC, and AXIS_DATA_UUID is the boxing
     * characteristic.
     */
    public static final String AXIS_NOTIFY_UUID = AUX_UUID;
    public static final String AXIS_DATA_UUID = BOXING_UUID;
    public static final String BIKE_COMPUTER_NOTIFY_UUID = DATA_UUID;
    public static final String PYT_RIDER_NOTIFY_UUID = NOTIFY_UUID;
    public static final String CADENCE_UUID = "0000fe1d-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String SKIPPING_UUID = "0000fe1e-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String RUNNING_UUID = "0000fe1f-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String FIGHT_UUID = "0000fe20-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String KTBBQ_UUID = "0000fe21-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String RESPONSE_CHARACTERISTIC_UUID = KTBBQ_UUID;
    /**
     * NOTIFY_UUID is shared again here and by PYT_RIDER_NOTIFY_UUID and
     * CALIBRATION_STATUS_CHARACTERISTIC.
     */
    public static final String INFO_CHARACTERISTIC_UUID = NOTIFY_UUID;
    public static final String POWER_UUID = "0000fe24-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String POWER_NOTIFY_UUID = "0000fe25-5a1c-4e6b-9f30-7d2c8b41e6a5";
    public static final String REAL_TIME_DATA_CHARACTERISTIC = POWER_UUID;
    public static final String CALIBRATION_DATA_CHARACTERISTIC = "0000fe27-5a1c-4e6b-9f30-7d2c8b41e6a5";
    /**
     * Calibration responses share POWER_NOTIFY_UUID with power notifications, and real-time data
     * is on POWER_UUID.
     */
    public static final String CALIBRATION_RESPONSE_CHARACTERISTIC = POWER_NOTIFY_UUID;
    public static final String CALIBRATION_STATUS_CHARACTERISTIC = NOTIFY_UUID;
    public static final String ECG_UUID = "0000fe2a-5a1c-4e6b-9f30-7d2c8b41e6a5";

    /**
     * The characteristic that a device type's handler writes to (write) or that carries its data
     * (not write).
     */
    public String getUuid(BleDeviceType type, boolean write) {
        // The result rests on write alone: true gives WRITE_UUID, false gives DATA_UUID.
        return write ? WRITE_UUID : DATA_UUID;
    }
}
