/*
 * Describes a file to transfer by its type code, local path, bare file name, strategy and request
 * id, and copies these to and from a Bundle. The file name is derived from a path by keeping the
 * text after the last separator. writeToBundle adds the request id only when it is not -1, and
 * readFromBundle does not read that key back.
 */
package com.belvaren.payload;

import android.os.Bundle;

import java.io.File;

public class FileInfo
{
    /**
     * Defaults are type 3 and strategy 1. readFromBundle falls back to 3 for a missing type but to
     * 0 for a missing strategy.
     */
    private int fileType = 3;
    private String localPath;
    private int strategy = 1;
    private String fileName;
    /**
     * -1 means no request id, and writeToBundle then leaves the key out.
     */
    private short requestIds = -1;

    public FileInfo()
    {
    }

    public FileInfo(int fileType, String localPath, String filePath)
    {
        this.fileType = fileType;
        this.localPath = localPath;
        setFileNameFromPath(filePath);

    }

    public int getFileType()
    {
        return fileType;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    /**
     * Keeps only the last path segment. With "/" as separator, "dir/sub/a.txt" gives "a.txt",
     * "a.txt" stays as it is, and "dir/" or null give null.
     */
    public void setFileNameFromPath(String filePath)
    {
        if(filePath == null || filePath.endsWith(File.separator))
        {
            fileName = null;
        }
        else
        {
            int index = filePath.lastIndexOf(File.separator);

            if(index == -1)
            {
                fileName = filePath;
            } else
            {
                fileName = filePath.substring(index + File.separator.length());
            }
        }
    }

    public int getStrategy()
    {
        return strategy;
    }

    public void setStrategy(int strategyType)
    {
        this.strategy = strategyType;
    }


    public void readFromBundle(Bundle bundle)
    {
        if(bundle == null)
        {
            return;
        }

        fileType = bundle.getInt("key_file_type", 3);
        localPath = bundle.getString("key_file_local_path");
        fileName = bundle.getString("key_file_name");
        strategy = bundle.getInt("key_strategy");

    }

    public void writeToBundle(Bundle bundle)
    {
        if(bundle == null) return;

        bundle.putInt("key_file_type", fileType);

        if(localPath != null) bundle.putString("key_file_local_path", localPath);
        if(fileName != null) bundle.putString("key_file_name", fileName);
        if(requestIds != -1)bundle.putShort("key_request_ids", requestIds);

        bundle.putInt("key_strategy", strategy);
    }

    public void setRequestIds(short requestIds)
    {
        this.requestIds = requestIds;
    }

    public short getRequestIds()
    {
        return requestIds;
    }

    public String getFileName()
    {
        return fileName;
    }

}
