package app.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;
import devicefunction.FunctionType;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the Dart side of the plug-in. Two messengers joined to each other (the platform's,
 * handed to the plug-in, and Dart's), with Dart's channels recording the calls the platform makes
 * and answering them from answers (any other method is not implemented).
 */
public class Dart {
    public final Side platform = new Side();
    final Side dart = new Side();
    public final List<MethodCall> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Object> answers = new HashMap<>();

    public Dart() {
        platform.other = dart;
        dart.other = platform;
    }

    public static class Side implements BinaryMessenger {
        Side other;
        final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = other.handlers.get(channel);
            if (handler == null) {
                if (callback != null) callback.reply(null);
            } else {
                handler.onMessage(message, callback == null ? reply -> { } : callback);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            handlers.put(channel, handler);
        }
    }

    /** Dart's end of the named channel. */
    public MethodChannel channel(String name) {
        MethodChannel channel = new MethodChannel(dart, name);
        channel.setMethodCallHandler((call, result) -> {
            calls.add(call);
            if (answers.containsKey(call.method)) {
                result.success(answers.get(call.method));
            } else {
                result.notImplemented();
            }
        });
        return channel;
    }

    /** What a call from Dart got back: its result, or "error" or "notImplemented" first. */
    public static class Reply implements MethodChannel.Result {
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Override public void success(Object result) { got.add(result); }
        @Override public void error(String code, String message, Object details) { got.add("error " + code); }
        @Override public void notImplemented() { got.add("notImplemented"); }

        /** Runs the main looper until the reply arrives. */
        public Object await() throws InterruptedException {
            Dart.await(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    /** Makes the plug-in and, through its createChannel, the device channel of this name and type. */
    public MethodChannel create(String name, FunctionType type) throws InterruptedException {
        new BlePlugin(RuntimeEnvironment.getApplication(), platform);
        Reply made = invoke(channel("cn.ralsalia.channel.ble/scan"), "createChannel", Map.of("name", name, "type", type.ordinal()));
        assertEquals(true, made.await());
        return channel("cn.ralsalia.channel.ble/" + name);
    }

    public static Reply invoke(MethodChannel channel, String method, Object arguments) {
        Reply reply = new Reply();
        channel.invokeMethod(method, arguments, reply);
        return reply;
    }

    /** The arguments of the last call the platform made of method, or null. */
    public Object last(String method) {
        Object found = null;
        for (MethodCall call : calls) {
            if (call.method.equals(method)) found = call.arguments == null ? "null" : call.arguments;
        }
        return found;
    }

    public Object await(String method) throws InterruptedException {
        await(() -> last(method) != null);
        return last(method);
    }

    /** Runs the main looper (where the channels post) until the condition holds, for up to 3 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            GattDevice.idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
