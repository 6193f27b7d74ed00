// Stand-in for the analytics SDK's description of an error raised in a plugin.
package io.appmetrica.analytics.plugins

class PluginErrorDetails(val exceptionClass: String?, val message: String?)
