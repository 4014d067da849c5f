/*
 * Pairs two in-memory messengers, one for the plug-in and one for Dart, and attaches BlePluginHost
 * over the plug-in's. Calls from Dart are encoded by MethodChannel and run in the plug-in's
 * handler on the same thread, so a reply given inside the handler is back before call returns.
 * Calls the plug-in sends on the scan channel or a device channel land in record, which keeps them
 * for sent and answers each one. Lines are printed only when out is set.
 */
package app.pelrilor;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import plugin.bridge.PluginHost;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part, for the tests and the example: a PluginBinding whose messenger is linked to a
 * Dart end, which sends method calls as the Dart side would and records each call the plug-in
 * sends back (printing both when out is set).
 */
public class DartSide {
    /**
     * Device channels use the same "cn.ralsalia.channel.ble/" prefix followed by their name.
     */
    public static final String SCAN = "cn.ralsalia.channel.ble/scan";

    /** One end of a linked pair: what it sends reaches the handler that its peer set. */
    public static class Messenger implements BinaryMessenger {
        /**
         * peer is set by DartSide's constructor, and send looks handlers up on it.
         */
        Messenger peer;
        public final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // Delivery is synchronous: the handler runs inside send, on the caller's thread.
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler != null) {
                // A call without a callback gets a reply that does nothing, so handlers can always
                // answer.
                handler.onMessage(message, callback == null ? reply -> { } : callback);
            } else if (callback != null) {
                // When no handler is set for the channel, a null reply goes back, which
                // MethodChannel turns into notImplemented.
                callback.reply(null);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            // A null handler is stored as a null entry, which send then treats like a missing one.
            handlers.put(channel, handler);
        }
    }

    public final Messenger plugin = new Messenger();
    public final Messenger dart = new Messenger();
    /**
     * This list is copy-on-write because sent iterates it while record may be adding.
     */
    public final List<MethodCall> received = new CopyOnWriteArrayList<>();
    public final PluginHost host = new BlePluginHost();
    public PrintStream out;
    private final MethodChannel scan = new MethodChannel(dart, SCAN);

    public DartSide(Context context, PrintStream out) {
        this.out = out;
        // Peers and the scan handler are set before attach, so calls the plug-in sends while
        // attaching are delivered and recorded.
        plugin.peer = dart;
        dart.peer = plugin;
        scan.setMethodCallHandler(this::record);
        host.attach(new PluginHost.PluginBinding(context, null, plugin, null, null, null, null));
    }

    private void record(MethodCall call, MethodChannel.Result result) {
        print("<= " + call.method + " " + call.arguments);
        received.add(call);
        // Every call from the plug-in is answered with success and null.
        result.success(null);
    }

    /** Dart's end of a device channel that createChannel made, recording the plug-in's calls on it. */
    public MethodChannel channel(String name) {
        // The messenger keeps one handler per name, so this replaces the handler of any earlier
        // channel opened on the same name.
        MethodChannel channel = new MethodChannel(dart, "cn.ralsalia.channel.ble/" + name);
        channel.setMethodCallHandler(this::record);
        return channel;
    }

    /** Calls method on the scan channel: the reply, or null when the plug-in gives none. */
    public List<Object> call(String method, Object arguments) {
        return call(scan, method, arguments);
    }

    public List<Object> call(MethodChannel channel, String method, Object arguments) {
        print("-> " + method + " " + arguments);
        // This list is filled only if the plug-in answers during invokeMethod; an answer given
        // later is not seen, and call returns null.
        List<List<Object>> replies = new ArrayList<>();
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                replies.add(Arrays.asList("success", result));
            }

            public void error(String code, String message, Object details) {
                replies.add(Arrays.asList("error", code, message, details));
            }

            public void notImplemented() {
                replies.add(List.of("notImplemented"));
            }
        });
        // Only the first answer counts; the reply is printed under the "->" line that announced
        // the call.
        List<Object> reply = replies.isEmpty() ? null : replies.get(0);
        if (reply != null) print("   " + Arrays.deepToString(reply.toArray()));
        return reply;
    }

    /** The arguments of each call named method that the plug-in sent. */
    public List<Object> sent(String method) {
        List<Object> found = new ArrayList<>();
        for (MethodCall call : received) {
            if (call.method.equals(method)) found.add(call.arguments);
        }
        return found;
    }

    private void print(String line) {
        if (out != null) out.println(line);
    }
}
