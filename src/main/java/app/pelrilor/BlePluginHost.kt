/*
 * Ties the plug-in's lifetime to the host: attach builds one BlePlugin, and detach unregisters the
 * scan channel and drops it.
 */
package app.pelrilor

import plugin.bridge.PluginHost

/**
 * The plug-in's start: on attach it creates BlePlugin from the binding's context and messenger.
 */
class BlePluginHost : PluginHost {

    /**
     * Holds a value only between attach and detach; it is null before the first attach and after
     * detach.
     */
    private var plugin: BlePlugin? = null

    override fun attach(binding: PluginHost.PluginBinding) {
        plugin = BlePlugin(binding.context, binding.messenger)
    }

    override fun detach(binding: PluginHost.PluginBinding) {
        binding.messenger.setMessageHandler("cn.ralsalia.channel.ble/scan", null)
        plugin = null
    }
}
