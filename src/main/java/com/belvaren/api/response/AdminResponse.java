/*
 * Gson-mapped response that carries a nested admin file record (file name and request id) under
 * the JSON key "AdminResponse", alongside the Meta block inherited from BaseResponse.
 */
package com.belvaren.api.response;

import com.google.gson.annotations.SerializedName;

public class AdminResponse extends BaseResponse {

    @SerializedName("AdminResponse")
    private AdminFileInfo adminResponse;

    public void setAdminResponse(AdminFileInfo adminResponse) {
        this.adminResponse = adminResponse;
    }

    public AdminFileInfo getAdminResponse() {
        return adminResponse;
    }

    /**
     * Nested record bound from the keys "FileName" and "RequestId"; requestId is a primitive long,
     * so it stays 0 when the key is absent.
     */
    private class AdminFileInfo {

        @SerializedName("FileName")
        private String fileName;
        @SerializedName("RequestId")
        private long requestId;

        public String getFileName() {
            return fileName;
        }

        public long getRequestId() {
            return requestId;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setRequestId(long requestId) {
            this.requestId = requestId;
        }
    }
}
