/*
 * Holds one chat message: its ids, type, body, timing, status, image or sticker data and a
 * delete-selection flag, all filled by the constructor and exposed through getters and a few
 * setters, with no validation.
 */
package com.pelvelor.anar;

public class MessageObject
{
    String messageId;
    String convoId;
    String userId;
    String type;
    String body;
    int sequenceId;
    int timeSec;
    int timeMilli;
    int status;
    boolean isMe;
    String messageImageUrl = null;
    String StickerId;
    String stickerBundleId;
    String model;
    boolean selectedForDelete;

    /**
     * Stores each argument as given, with no checks; null strings are kept, and only
     * getMessageModel turns a null into an empty string.
     */
    public MessageObject(String messageId, String convoId, String userId,
                         String type, String body, int sequenceId, int timeSec,
                         int timeMilli, int status, boolean isMe, String messageImageUrl,
                         String StickerId, String stickerBundleId, String model,
                         boolean selectedForDelete)
    {
        this.messageId = messageId;
        this.convoId = convoId;
        this.userId = userId;
        this.type = type;
        this.body = body;
        this.sequenceId = sequenceId;
        this.timeSec = timeSec;
        this.timeMilli = timeMilli;
        this.status = status;
        this.isMe = isMe;
        this.messageImageUrl = messageImageUrl;
        this.StickerId = StickerId;
        this.stickerBundleId = stickerBundleId;
        this.model = model;
        this.selectedForDelete = selectedForDelete;
    }

    public String getMessageId()
    {
        return messageId;
    }

    /**
     * Returns an empty string instead of null when no model was set; code in this package that
     * reads model directly still sees null.
     */
    public String getMessageModel()
    {
        return (model != null) ? model : "";
    }

    public String getConvoId()
    {
        return convoId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getType()
    {
        return type;
    }

    public String getBody()
    {
        return body;
    }

    public int getSequenceId()
    {
        return sequenceId;
    }

    public int getTimeSec()
    {
        return timeSec;
    }

    public int getTimeMilli()
    {
        return timeMilli;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean getIsMe()
    {
        return isMe;
    }

    /**
     * Overwrites the id given to the constructor.
     */
    public void setMessageId(String realId)
    {
        this.messageId = realId;
    }

    /**
     * Writes timeSec, the value getTimeSec returns.
     */
    public void setDateSec(int dateSec)
    {
        this.timeSec = dateSec;
    }

    /**
     * Writes timeMilli, the value getTimeMilli returns.
     */
    public void setDateMili(int dateMil)
    {
        this.timeMilli = dateMil;
    }

    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setMessageUrl(String url)
    {
        this.messageImageUrl = url;
    }

    public String getMessageImageUrl()
    {
        return messageImageUrl;
    }

    public String getStickerId()
    {
        return StickerId;
    }

    /**
     * Whatever the parameter is called, this sets the value getStickerId returns.
     */
    public void setStickerId(String url)
    {
        this.StickerId = url;
    }

    public String getStickerBundleId()
    {
        return stickerBundleId;
    }

    public void setStickerBundleId(String uri)
    {
        this.stickerBundleId = uri;
    }

    /**
     * Sets the flag that the constructor's selectedForDelete argument fills and that
     * isSelectedFordDelete reads back.
     */
    public void setSelectedFordDelete(boolean isSelected)
    {
        this.selectedForDelete = isSelected;
    }

    public boolean isSelectedFordDelete()
    {
        return this.selectedForDelete;
    }
}
