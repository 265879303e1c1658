// Stand-in for the Flutter engine's BinaryMessenger: keeps one handler per channel name,
// with no byte codec between them.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
