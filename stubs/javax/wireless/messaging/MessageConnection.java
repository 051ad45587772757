/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: only the
 * members that JokoSoko.sendSms calls. It belongs on the emulator's classpath, never in the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
