/*
 * Stand-in for the premium-SMS billing service: the "sms" connection that MicroEmulator's Connector
 * looks up. It bills nothing and answers unpaid, so every send fails, unless a test's own call to
 * setPaid has set it paid. Nothing else sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    /**
     * Any type gives a TextMessage whose setters discard their values, whereas WMA throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
