/*
 * Builds the four-byte commands that ask the device for its customer name, MAC address and
 * versions, or tell it to enter OTA mode. Each frame is 0xA2, length 4, a command byte and a
 * checksum.
 */
package app.ble.device;

public class CommandBuilder {
    /**
     * getCustomerNameCommand
     *
     * @return cmd
     */
    public byte[] getCustomerNameCommand() {
        byte[] data = {(byte) 0xA2, 0x04, (byte) 0x82, (byte) 0x28};
        return data;
    }

    /**
     * getMacAddressCommand
     *
     * @return cmd
     */
    public byte[] getMacAddressCommand() {
        byte[] data = {(byte) 0xA2, 0x04, (byte) 0x80, 0x00};
        // The checksum is the low byte of the sum of the first three bytes. Java bytes are signed
        // and the remainder keeps the sign, but the byte cast still keeps the low eight bits:
        // A2+04+80 is 294 and stores 0x26. The fixed 0x28 of the customer-name frame equals this
        // rule's result.
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        data[3] = (byte) (sum % 0x100);
        return data;
    }

    /**
     * getVersionCommand
     *
     * @return cmd
     */
    public byte[] getVersionCommand() {
        byte[] data = {(byte) 0xA2, 0x04, (byte) 0x81, 0x00};
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        data[3] = (byte) (sum % 0x100);
        return data;
    }

    /**
     * getEnterOtaCommand
     *
     * @return cmd
     */
    public byte[] getEnterOtaCommand() {
        byte[] data = {(byte) 0xA2, 0x04, (byte) 0x01, 0x00};
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        data[3] = (byte) (sum % 0x100);
        return data;
    }
}
