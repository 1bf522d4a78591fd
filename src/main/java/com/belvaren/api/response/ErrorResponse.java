/*
 * Response that holds an error code and message; neither field has a SerializedName, so Gson maps
 * them by their field names, and meta stays null.
 */
package com.belvaren.api.response;

public class ErrorResponse extends BaseResponse {

    private int code;
    private String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
