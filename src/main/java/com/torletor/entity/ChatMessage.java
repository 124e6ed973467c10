/*
 * Plain data for one chat message. The same object is stored in the db, shown in the chat list and
 * sent with a chat request.
 */
package com.torletor.entity;

/**
 * One group chat message; left marks a message from another member.
 */
public class ChatMessage {
    private String groupId;
    private String userId;
    private String senderName;
    /**
     * Not read by ChatFragment, which uses only the sender name and the message text.
     */
    private String title;
    private String message;
    /**
     * Defaults to false, which the chat list lays out on the right as the user's own message.
     */
    private boolean left;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }
}
