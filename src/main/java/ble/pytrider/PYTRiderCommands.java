/*
 * Builds PYTRider command frames. Each frame has header 0xa2, the total frame length, a command
 * byte and an optional payload, then a checksum byte equal to the sum of all earlier bytes modulo
 * 256. Every builder returns a new array and keeps no state.
 */
package ble.pytrider;

import java.util.Map;

public class PYTRiderCommands {
    public PYTRiderCommands(){

    }
    public byte[] buildOta(){
        byte[] data = new byte[4];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x4;
        data[2] = (byte)0x1;
        // The loop also covers the checksum slot, which is still zero at this point. Bytes add as
        // signed values, but casting the remainder to byte gives the same low eight bits as an
        // unsigned sum. For a2 04 01 the sum is -89, stored as 0xa7, which equals 167 modulo 256.
        int sum = 0;
        for(int i = 0; i < 4; i++){
            sum += data[i];
        }
        data[3] = (byte)(sum % 256);
        return data;
    }
    public byte[] buildGetErg(){
        byte[] data = new byte[4];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x4;
        data[2] = (byte)0x1c;
        int sum = 0;
        for(int i = 0; i < 4; i++){
            sum += data[i];
        }
        data[3] = (byte)(sum % 256);
        return data;
    }
    public byte[] buildGetKValue(){
        byte[] data = new byte[4];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x4;
        data[2] = (byte)0xf2;
        int sum = 0;
        for(int i = 0; i < 4; i++){
            sum += data[i];
        }
        data[3] = (byte)(sum % 256);
        return data;
    }

    public byte[] buildRacemic(){
        byte[] data = new byte[4];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x4;
        data[2] = (byte)0x11;
        int sum = 0;
        for(int i = 0; i < 4; i++){
            sum += data[i];
        }
        data[3] = (byte)(sum % 256);
        return data;
    }
    public byte[] buildSpeed(){
        byte[] data = new byte[4];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x4;
        data[2] = (byte)0x3;
        int sum = 0;
        for(int i = 0; i < 4; i++){
            sum += data[i];
        }
        data[3] = (byte)(sum % 256);
        return data;
    }
    public byte[] buildSetErg(boolean isEnable){
        byte[] data = new byte[5];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x5;
        data[2] = (byte)0x1b;
        // The single payload byte is 1 to enable and 0 to disable.
        data[3] = (byte)(isEnable?1:0);
        int sum = 0;
        for(int i = 0; i < 5; i++){
            sum += data[i];
        }
        data[4] = (byte)(sum % 256);
        return data;
    }

    public byte[] buildSetKValue(Map<String, String> map){
        // Each k value is a decimal string; a missing key or non-numeric text throws
        // NumberFormatException.
        int k1 = Integer.parseInt(map.get("k1"));
        int k2 = Integer.parseInt(map.get("k2"));
        int k3 = Integer.parseInt(map.get("k3"));
        byte[] data = new byte[16];
        data[0] = (byte)0xa2;
        data[1] = (byte)0x10;
        data[2] = (byte)0xf;
        // Each value is written big-endian over four bytes, so k1 = 300 becomes 00 00 01 2c in
        // bytes 3 to 6.
        data[3] = (byte)(k1 >> 24);
        data[4] = (byte)(k1 >> 16);
        data[5] = (byte)(k1 >> 8);
        data[6] = (byte)k1;
        data[7] = (byte)(k2 >> 24);
        data[8] = (byte)(k2 >> 16);
        data[9] = (byte)(k2 >> 8);
        data[10] = (byte)k2;
        data[11] = (byte)(k3 >> 24);
        data[12] = (byte)(k3 >> 16);
        data[13] = (byte)(k3 >> 8);
        data[14] = (byte)k3;
        int sum = 0;
        for(int i = 0; i < 16; i++){
            sum += data[i];
        }
        data[15] = (byte)(sum % 256);
        return data;
    }
}
