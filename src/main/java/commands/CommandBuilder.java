/*
 * Builds the byte frames for device commands: a one-byte opcode, then parameter bytes, then a
 * checksum in the last slot. Each method leaves a zero in that slot, adds every byte of the frame
 * as Java's signed values, and stores the low eight bits of the total. Parameters are narrowed
 * with plain casts, so only their low byte, or for wider fields their big-endian byte split,
 * reaches the frame.
 */
package commands;

import params.CommandParams;

// Every command ends with a checksum byte: the sum of all preceding bytes, modulo 256.
public class CommandBuilder {

    /**
     * Opcode, index, channel, checksum: index 1 with channel 2 gives 0C 01 02 0F.
     */
    public byte[] buildDeleteTemperatureCommand(CommandParams params){
        int lParam = params.getIndex(), mParam = params.getChannel();
        byte[] command = new byte[4];

        command[0] = (byte)0x0C;
        command[1] = (byte)lParam;
        command[2] = (byte)mParam;
        command[3] = 0;

        int sum = 0;
        // The bytes are signed, yet (byte)(sum % 256) still gives the low eight bits of the
        // unsigned total.
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * A fixed frame whose checksum comes out as 0xA7: 0xA2 counts as -94, and -94 + 4 + 1 = -89
     * casts to the byte 0xA7.
     */
    public byte[] buildEnterOtaModeCommand(){
        byte[] command = new byte[4];

        command[0] = (byte)0xA2;
        command[1] = (byte)0x04;
        command[2] = (byte)0x01;
        command[3] = (byte)0x00;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Three bytes: opcode, low byte of the value, checksum; a value of 300 is sent as 0x2C.
     */
    public byte[] buildGetAlarmTimeCommand(CommandParams params){
        int value = (int)params.getValue();
        byte[] command = new byte[3];

        command[0] = (byte)0x12;
        command[1] = (byte)value;
        command[2] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    public byte[] buildGetBbqTemperatureCommand(CommandParams params){
        int lParam = params.getIndex(), mParam = params.getChannel();
        byte[] command = new byte[4];

        command[0] = (byte)0x0A;
        command[1] = (byte)lParam;
        command[2] = (byte)mParam;
        command[3] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Same layout as buildSetBbqUnitsCommand, index then value, but under opcode 0x08.
     */
    public byte[] buildGetBbqUnitsCommand(CommandParams params){
        int lParam = params.getIndex(), value = (int)params.getValue();
        byte[] command = new byte[4];

        command[0] = (byte)0x08;
        command[1] = (byte)lParam;
        command[2] = (byte)value;
        command[3] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    public byte[] buildGetChannelTimeCommand(CommandParams params){
        int lParam = params.getIndex(), mParam = params.getChannel();
        byte[] command = new byte[4];

        command[0] = (byte)0x14;
        command[1] = (byte)lParam;
        command[2] = (byte)mParam;
        command[3] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Fixed frame A2 04 81 with checksum 0x27: -94 + 4 - 127 = -217, whose low byte is 39.
     */
    public byte[] buildGetVersionCommand(){
        byte[] command = new byte[4];

        command[0] = (byte)0xA2;
        command[1] = (byte)0x04;
        command[2] = (byte)0x81;
        command[3] = (byte)0x00;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Differs from the version frame only in its third byte, which gives a checksum of 0x26.
     */
    public byte[] buildGetMacAddressCommand(){
        byte[] command = new byte[4];

        command[0] = (byte)0xA2;
        command[1] = (byte)0x04;
        command[2] = (byte)0x80;
        command[3] = (byte)0x00;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    public byte[] buildReadyAlarmCommand(CommandParams params){
        // As in buildGetAlarmTimeCommand, only the low 8 bits of the value are sent.
        int value = (int)params.getValue();
        byte[] command = new byte[3];

        command[0] = (byte)0x0E;
        command[1] = (byte)value;
        command[2] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i){
            sum += command[i];
        }
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Channel, then the value as two big-endian bytes: 300 becomes 0x01, 0x2C, and bits above the
     * sixteenth are lost.
     */
    public byte[] buildSetAlarmTimeCommand(CommandParams params){
        int timestamp = (int)params.getValue(), mParam = params.getChannel();
        byte[] command = new byte[5];

        command[0] = (byte)0x10;
        command[1] = (byte)mParam;
        command[2] = (byte)(timestamp / 256);
        command[3] = (byte)(timestamp % 256);
        command[4] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    public byte[] buildSetBbqTemperatureCommand(CommandParams params){
        int lParam = params.getIndex(), mParam = params.getChannel(), temperature = (int)params.getValue();
        // Negative temperatures become 16-bit two's complement: -5 turns into 65531 and is sent as
        // 0xFF, 0xFB.
        if(temperature < 0) temperature = 65536 + temperature;
        byte[] command = new byte[6];

        command[0] = (byte)0x01;
        command[1] = (byte)lParam;
        command[2] = (byte)mParam;
        command[3] = (byte)(temperature / 256);
        command[4] = (byte)(temperature % 256);
        command[5] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Index, then the value as four big-endian bytes: 16909060 (0x01020304) is sent as 01 02 03
     * 04.
     */
    public byte[] buildSetTimestampCommand(CommandParams params){
        int lParam = params.getIndex(), timestamp = (int)params.getValue();
        byte[] command = new byte[7];

        command[0] = (byte)0x03;
        command[1] = (byte)lParam;
        command[2] = (byte)(timestamp / 16777216);
        command[3] = (byte)((timestamp % 16777216) / 65536);
        command[4] = (byte)((timestamp % 65536) / 256);
        command[5] = (byte)(timestamp % 256);
        command[command.length-1] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

    /**
     * Opcode 0x05, then index, then the value cut to its low byte.
     */
    public byte[] buildSetBbqUnitsCommand(CommandParams params){
        int mParam = (int)params.getValue(), lParam = params.getIndex();
        byte[] command = new byte[4];

        command[0] = (byte)0x05;
        command[1] = (byte)lParam;
        command[2] = (byte)mParam;
        command[3] = 0;

        int sum = 0;
        for(int i = 0; i < command.length; ++i) sum += command[i];
        command[command.length - 1] = (byte)(sum % 256);

        return command;
    }

}
