/*
 * Describes a file reached by URL, together with its type code and local path, and copies these to
 * and from a Bundle. setUrl, which the three-argument constructor also uses, keeps a URL only if
 * java.net.URL can parse it. readFromBundle assigns the stored string directly, without that
 * check.
 */
package com.belvaren.payload;

import android.os.Bundle;

import com.belvaren.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;

public class FileUrlInfo
{
    private static final String TAG = FileUrlInfo.class.getSimpleName();

    private int fileType;
    private String localPath;
    private String url;

    private static final String BASE_URL = "http://development.vendor.example/ServiceUrl/";


    /**
     * Type 3 matches the fallback that readFromBundle uses for a missing type.
     */
    public FileUrlInfo()
    {
        fileType = 3;
    }

    public FileUrlInfo(int fileType, String localPath, String url)
    {
        this.fileType = fileType;
        this.localPath = localPath;
        setUrl(url);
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

    public String getUrl()
    {
        return url;
    }

    /**
     * A null or unparsable url leaves the previous value in place, and a parse failure is only
     * logged. For example, "no-scheme" has no protocol, so URL throws MalformedURLException and
     * the value is dropped.
     */
    public void setUrl(String url)
    {
        // Verify that url is valid
        if(url != null)
        {
            try
            {
                new URL(url);
                this.url = url;
            } catch(MalformedURLException e)
            {
                AppLogger.errorWithStackTrace(TAG, "Malformed url: " + url, e);
            }
        }
    }

    public void readFromBundle(Bundle bundle)
    {
        if(bundle == null)
        {
            return;
        }

        // A missing type falls back to 3, and missing strings come back as null.
        fileType = bundle.getInt("key_file_type", 3);
        localPath = bundle.getString("key_file_local_path");
        url = bundle.getString("key_file_url");
    }

    public void writeToBundle(Bundle bundle)
    {
        if(bundle == null) return;

        bundle.putInt("key_file_type", fileType);
        if(localPath != null) bundle.putString("key_file_local_path", localPath);
        if(url != null) bundle.putString("key_file_url", url);
    }
}
