/*
 * Plain holder of one chat dialog's fields, with no behaviour.
 */
package com.velberex.narodmon;

@SuppressWarnings("InstanceVariableNamingConvention")
class ChatDialog {
    int partnerId, avatarUrl, vipLevel, lastMessageTime, lastMessageFrom, state, hidden;
    String title, subtitle, partnerName, lastMessageText, imageList;
    public int unreadCount, priority;
    long lastSeen;
    boolean isOwn;
}
