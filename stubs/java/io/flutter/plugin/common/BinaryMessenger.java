package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for Flutter's BinaryMessenger (not served by any registry): the messenger that
 * channels are built on. It sends a message to a named channel (with an optional reply callback)
 * and delivers the messages that arrive on a channel to the handler set for it.
 */
public interface BinaryMessenger {

    /**
     * Flutter's BinaryMessenger also has a two-argument send; this stub offers only this form.
     */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /**
     * A null reply means the other side has no handler for the message.
     */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
