/*
 * Holds one conversation's data as set at construction: title, ids, last message body and URL,
 * creation and update times, type, membership and several status flags. Getters read the fields
 * back, and only the read, ignored and deleting flags can change afterwards.
 */
package com.pelvelor.anar;

public class ConversationObject {
    String title;
    String id;
    String lastMessageBody;
    String lastMessageUrl;
    /**
     * Each timestamp is kept as two ints, a seconds part and a milli part. The constructor sets
     * them separately and separate getters return them.
     */
    int updatedDateSec;
    int updatedDateMilli;
    int createdDateSec;
    int createdDateMilli;
    int type;
    int membership;
    boolean isRead;
    boolean isReply;
    String userId;
    boolean canReply;
    /**
     * The initializers on isIgnored and isDeleting are always overwritten by the constructor,
     * which sets both from its arguments.
     */
    boolean isIgnored = false;
    boolean isDeleting = false;

    public ConversationObject(String mTitle, String mId, String mLastMessageBody,String mLastMessageUrl, int mUpdatedDateSec, int mUpdatedDateMilli,int mCreatedDateSec, int mCreatedDateMilli, int mType, int mMembership ,boolean mIsRead, boolean mIsReply, String mUserId, boolean mCanReply, boolean mIsIgnored, boolean mIsDeleting) {
        this.title = mTitle;
        this.id = mId;
        this.lastMessageBody = mLastMessageBody;
        this.lastMessageUrl = mLastMessageUrl;
        this.updatedDateSec = mUpdatedDateSec;
        this.updatedDateMilli = mUpdatedDateMilli;
        this.createdDateSec = mCreatedDateSec;
        this.createdDateMilli = mCreatedDateMilli;
        this.type = mType;
        this.membership = mMembership;
        this.isRead = mIsRead;
        this.isReply = mIsReply;
        this.userId = mUserId;
        this.canReply = mCanReply;
        this.isIgnored = mIsIgnored;
        this.isDeleting = mIsDeleting;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getId() {
        return id;
    }

    public String getMessageBody() {
        return lastMessageBody;
    }

    /**
     * The getter name differs from the field: this returns lastMessageUrl.
     */
    public String getUserUrl() {
        return lastMessageUrl;
    }

    public int getUpdatedDateSec() {
        return updatedDateSec;
    }

    public int getUpdatedDateMilli() {
        return updatedDateMilli;
    }

    public int getCreatedDateSec() {
        return createdDateSec;
    }

    public int getCreatedDateMilli() {
        return createdDateMilli;
    }

    /**
     * Returns the raw type field, which returnDiscType also tests.
     */
    public int getMessageType() {
        return type;
    }

    public boolean getReadStatus() {
        return isRead;
    }

    public boolean getReplyStatus() {
        return isReply;
    }

    public int getMembership() {
        return membership;
    }

    /**
     * One-way: this sets isRead to true, and nothing here clears it again.
     */
    public void setReadStatus() {
        this.isRead = true;
    }

    public boolean getCanReplyStatus() {
        return canReply;
    }

    public boolean getIgnoredStatus() {
        return isIgnored;
    }

    public void setIgnoredStatus(boolean isIgnored) {
        this.isIgnored = isIgnored;
    }

    /**
     * Returns false only when type is 1. Any other value, for example 0 or 2, gives true.
     */
    public boolean returnDiscType() {
        if(type==1) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean returnIsDeleting() {
        return isDeleting;
    }

    public void setIsDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
    }
}
