package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for Flutter's MethodChannel (not served by any registry): method calls and their
 * replies go both ways through the messenger, in the form of Flutter's standard method codec. A
 * call is the method name and then the arguments; a reply is byte 0 and the result, or byte 1 and
 * the error's code, message and details; no reply at all means "not implemented".
 */
public class MethodChannel {
    private static final StandardMessageCodec CODEC = new StandardMessageCodec();
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CODEC.writeValue(stream, method);
        CODEC.writeValue(stream, arguments);
        messenger.send(name, ByteBuffer.wrap(stream.toByteArray()), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            reply.order(ByteOrder.LITTLE_ENDIAN);
            // Bytes left after the envelope go unchecked here, whereas Flutter's
            // StandardMethodCodec rejects them as a corrupted envelope.
            if (reply.get() == 0) {
                callback.success(CODEC.readValue(reply));
            } else {
                callback.error((String) CODEC.readValue(reply), (String) CODEC.readValue(reply),
                        CODEC.readValue(reply));
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            message.order(ByteOrder.LITTLE_ENDIAN);
            MethodCall call = new MethodCall((String) CODEC.readValue(message), CODEC.readValue(message));
            // An exception thrown by the handler escapes here, while Flutter's MethodChannel
            // catches a RuntimeException and replies with an error envelope coded "error".
            handler.onMethodCall(call, new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(envelope(0, result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(envelope(1, errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    private static ByteBuffer envelope(int kind, Object... values) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(kind);
        for (Object value : values) {
            CODEC.writeValue(stream, value);
        }
        return ByteBuffer.wrap(stream.toByteArray());
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
