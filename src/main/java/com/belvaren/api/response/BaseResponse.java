/*
 * Base for API responses; holds the "Meta" status block, read through getMeta.
 */
package com.belvaren.api.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("Meta")
    protected ResponseMeta meta;

    public ResponseMeta getMeta() {
        return meta;
    }

}
