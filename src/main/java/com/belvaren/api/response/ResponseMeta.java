/*
 * Status block held by BaseResponse, mapped from the JSON keys "_code" and "_message". Both values
 * can be replaced after construction through the setters.
 */
package com.belvaren.api.response;

import com.google.gson.annotations.SerializedName;

public class ResponseMeta {

    @SerializedName("_code")
    private int code;
    @SerializedName("_message")
    private String message;

    public ResponseMeta(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
