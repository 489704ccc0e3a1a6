/*
 * Holds one chat channel's details and its messages, kept in ascending timestamp order. addMessage
 * skips duplicates and refreshes the summary fields from the newest message.
 */
package com.valdemex.groundhopper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageChannel {
    public MessageChannel() {
        this.selfLastSender = false;
        this.isDirectChat = true;

        this.channelDBID = "";
        this.channelName = "";
        this.counterPartyDBID = "";
        this.counterPartyName = "";
        this.creatorDBID = "";
        this.creatorName = "";
        this.msgExtract = "";

        this.lastMessageMillis = 0L;
        this.unread = false;
        this.isBlocked = false;
        this.blocker = "";
        this.members = new ArrayList<>();
        this.messages = new ArrayList<>();
    }

    String channelDBID,channelName,counterPartyDBID,counterPartyName,creatorDBID,creatorName,msgExtract,blocker;
    long lastMessageMillis;
    Boolean unread,isBlocked,isDirectChat,selfLastSender;
    ArrayList<String> members;
    ArrayList<ChatMessage> messages;

    /**
     * Returns false without changing anything when a message with the same ID, ignoring case, is
     * already present, and true otherwise. After sorting, the last message is the newest: its text
     * is cut to 35 characters plus "..." (a 40-character message becomes 35 plus "..."), and
     * selfLastSender is true whenever its sender is not the counterparty.
     */
    Boolean addMessage(ChatMessage newMessage) {
        Boolean r = true;

        for (ChatMessage msg :
                this.messages) {
            if (msg.messageID.equalsIgnoreCase(newMessage.messageID)) {
                return false;
            }
        }
        this.messages.add(newMessage);
        Collections.sort(this.messages,new compareMsgTimestamps());
        int sz = this.messages.size();
        ChatMessage lastMsg = this.messages.get(sz - 1);
        String tmp = lastMsg.message;
        if (tmp.length() > 35) {
            tmp = tmp.substring(0,35) + "...";
        }
        this.msgExtract = tmp;
        this.lastMessageMillis = lastMsg.timeStamp;
        if (!lastMsg.senderID.equalsIgnoreCase(this.counterPartyDBID))
            this.selfLastSender = true;
        else
            this.selfLastSender = false;
        return r;
    }

    /**
     * Sorts messages oldest first by timeStamp.
     */
    protected class compareMsgTimestamps implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage o1, ChatMessage o2) {
            return Long.compare(o1.timeStamp, o2.timeStamp);
        }
    }
}
