/*
 * Defines a plugin lifecycle in which attach and detach each receive a PluginBinding. The binding
 * bundles the Android Context with Flutter engine services such as the BinaryMessenger, the
 * texture and platform view registries, and an AssetKeyResolver. It is a holder set once in its
 * constructor and read through getters.
 */
package plugin.bridge;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface PluginHost {

    void attach(PluginBinding binding);

    void detach(PluginBinding binding);

    /**
     * All fields are final and assigned only in the constructor, so a binding never changes after
     * creation; the constructor does not check for null.
     */
    class PluginBinding {
        private final Context context;
        private final io.flutter.embedding.engine.FlutterEngine engine;
        private final BinaryMessenger messenger;
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;
        private final AssetKeyResolver assetKeyResolver;
        private final FlutterEngineGroup engineGroup;

        public PluginBinding(Context context,
                             io.flutter.embedding.engine.FlutterEngine engine,
                             BinaryMessenger messenger,
                             TextureRegistry textureRegistry,
                             PlatformViewRegistry platformViewRegistry,
                             AssetKeyResolver assetKeyResolver,
                             FlutterEngineGroup engineGroup) {
            this.context = context;
            this.engine = engine;
            this.messenger = messenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.assetKeyResolver = assetKeyResolver;
            this.engineGroup = engineGroup;
        }

        public Context getContext() {
            return context;
        }

        public BinaryMessenger getMessenger() {
            return messenger;
        }

        public AssetKeyResolver getAssetKeyResolver() {
            return assetKeyResolver;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }

    /**
     * Has a single method that takes an asset key and returns the resolved string, so it can be
     * supplied as a lambda.
     */
    interface AssetKeyResolver {
        String resolve(String assetKey);
    }
}
