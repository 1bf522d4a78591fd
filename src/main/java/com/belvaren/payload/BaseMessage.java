package com.belvaren.payload;

import app.iridium.model.ConnectionMode;

public abstract class BaseMessage
{
    /**
     * When this is non-null, subclasses write its code into their bundles.
     */
    protected ConnectionMode fileInfo;


    public ConnectionMode getFileInfo()
    {
        return fileInfo;
    }

    public void setFileInfo(ConnectionMode fileInfo)
    {
        this.fileInfo = fileInfo;
    }
}
