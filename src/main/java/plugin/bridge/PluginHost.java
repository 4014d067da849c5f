package plugin.bridge;

import android.content.Context;

import io.flutter.embedding.engine.d_2;
import io.flutter.plugin.platform.l_2;
import io.flutter.view.TextureRegistry;

import messaging.ChannelMessenger;

/**
 * Contract for a plugin that is handed a PluginBinding when attached and again when detached.
 */
public interface PluginHost {

    void attach(PluginBinding binding);

    void detach(PluginBinding binding);

    class PluginBinding {
        private final Context context;
        private final io.flutter.embedding.engine.a_2 engine;
        private final ChannelMessenger messenger;
        private final TextureRegistry textureRegistry;
        private final l_2 platformViewRegistry;
        private final AssetKeyResolver assetKeyResolver;
        private final d_2 flutterEngine;

        /**
         * All arguments are stored as given; none is checked for null.
         */
        public PluginBinding(Context context,
                             io.flutter.embedding.engine.a_2 engine,
                             ChannelMessenger messenger,
                             TextureRegistry textureRegistry,
                             l_2 platformViewRegistry,
                             AssetKeyResolver assetKeyResolver,
                             d_2 flutterEngine) {
            this.context = context;
            this.engine = engine;
            this.messenger = messenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.assetKeyResolver = assetKeyResolver;
            this.flutterEngine = flutterEngine;
        }

        /**
         * Only context, messenger, asset resolver and platform view registry have getters here;
         * the other stored fields are not readable through this class.
         */
        public Context getContext() {
            return context;
        }

        public ChannelMessenger getMessenger() {
            return messenger;
        }

        public AssetKeyResolver getAssetKeyResolver() {
            return assetKeyResolver;
        }

        public l_2 getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }

    /**
     * Turns an asset key into another string; the mapping is up to the implementer.
     */
    interface AssetKeyResolver {
        String resolve(String assetKey);
    }
}
