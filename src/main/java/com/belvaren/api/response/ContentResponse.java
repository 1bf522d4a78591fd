/*
 * Response that wraps a single "Content" string; the constructor leaves the inherited meta null.
 */
package com.belvaren.api.response;

import com.google.gson.annotations.SerializedName;

public class ContentResponse extends BaseResponse {

    @SerializedName("Content")
    private String content;

    public ContentResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
