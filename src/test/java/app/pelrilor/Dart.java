/*
 * Gives tests Dart's end of the device channels. create has the plug-in make a channel over a
 * DartSide, then answers the plug-in's calls on it from answers and keeps every call. invoke sends
 * a call the other way and returns a Reply at once. Reply.await and await(method) run the main
 * looper until an answer or a call shows up, which covers replies the plug-in gives later.
 */
package app.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;
import devicefunction.FunctionType;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the Dart end of the device channels, over DartSide's attached plug-in and linked
 * messengers. It records the calls the platform makes on a device channel and answers them from
 * answers (any other method is not implemented).
 */
public class Dart {
    /**
     * The DartSide has no output stream, so nothing is printed.
     */
    final DartSide side = new DartSide(RuntimeEnvironment.getApplication(), null);
    /**
     * This list is copy-on-write, so last can iterate while the handler adds calls without a
     * ConcurrentModificationException.
     */
    public final List<MethodCall> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Object> answers = new HashMap<>();

    /** Has the plug-in make the channel of this name and type (createChannel); Dart's end of it. */
    public MethodChannel create(String name, FunctionType type) {
        // Fails at once unless createChannel answered success with true inside the call.
        assertEquals(List.of("success", true), side.call("createChannel", Map.of("name", name, "type", type.ordinal())));
        // The channel is built on the dart messenger, so its handler receives what the plug-in
        // sends under that name.
        MethodChannel channel = new MethodChannel(side.dart, "cn.ralsalia.channel.ble/" + name);
        channel.setMethodCallHandler((call, result) -> {
            calls.add(call);
            // containsKey is used so that an answer stored as null still replies success with
            // null.
            if (answers.containsKey(call.method)) {
                result.success(answers.get(call.method));
            } else {
                result.notImplemented();
            }
        });
        return channel;
    }

    /** What a call from Dart got back: its result, or "error" or "notImplemented". */
    public static class Reply implements MethodChannel.Result {
        public final List<Object> got = new CopyOnWriteArrayList<>();

        @Override public void success(Object result) { got.add(result); }
        /**
         * Only the code is kept, as "error " plus the code.
         */
        @Override public void error(String code, String message, Object details) { got.add("error " + code); }
        @Override public void notImplemented() { got.add("notImplemented"); }

        /** Runs the main looper until the reply arrives. */
        public Object await() throws InterruptedException {
            // Only the first reply is returned; any later ones stay in got.
            Dart.await(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    public static Reply invoke(MethodChannel channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The reply may arrive during invokeMethod or later on the looper, so the caller awaits
        // it.
        channel.invokeMethod(method, arguments, reply);
        return reply;
    }

    /** The arguments of the last call the platform made of method, or null. */
    public Object last(String method) {
        Object found = null;
        for (MethodCall call : calls) {
            // Later matches overwrite earlier ones, so the last call wins; a call whose arguments
            // were null looks the same as no call.
            if (call.method.equals(method)) found = call.arguments;
        }
        return found;
    }

    public Object await(String method) throws InterruptedException {
        // The wait needs non-null arguments, so a call made with null arguments never ends it.
        await(() -> last(method) != null);
        return last(method);
    }

    /** Runs the main looper (where the channels post) until the condition holds, for up to 3 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 10 ms looper time and 10 ms real sleep give about 3 s of each before the
        // assert fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            GattDevice.idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
