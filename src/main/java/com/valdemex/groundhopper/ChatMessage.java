/*
 * Holds one chat message: ids, text, display time and numeric timestamp, with empty or zero
 * defaults.
 */
package com.valdemex.groundhopper;

public class ChatMessage {
    public ChatMessage() {
        messageID = "";
        senderID = "";
        message = "";
        displayTime = "";
        timeStamp = 0;
    }
    String messageID;
    String senderID;
    String message;
    String displayTime;
    long timeStamp;
}
