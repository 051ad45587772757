/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: only the
 * members that JokoSoko.sendSms calls. It belongs on the emulator's classpath, never in the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
