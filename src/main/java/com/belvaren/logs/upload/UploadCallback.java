/*
 * Routes an upload result back to UploadLogsIntentService together with the entries that were
 * sent. An ErrorResponse carrying HTTP 200 leads to onLogsPushed. Any other response, or an
 * exception, leads to onSendFailed.
 */
package com.belvaren.logs.upload;

import com.belvaren.api.response.BaseResponse;
import com.belvaren.api.response.ErrorResponse;

import java.net.HttpURLConnection;
import java.util.List;

class UploadCallback implements WebServiceRequest.Callback {
    final UploadLogsIntentService service;
    final List logs;

    UploadCallback(UploadLogsIntentService service, List list) {
        this.service        = service;
        this.logs           = list;
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        ErrorResponse errorResponse = (ErrorResponse) baseResponse;
        if( baseResponse != null && errorResponse.getCode() == HttpURLConnection.HTTP_OK )
            service.onLogsPushed(logs);
        else
            service.onSendFailed(logs, baseResponse, null);
    }

    @Override
    public void onFailure(Throwable t) {
        service.onSendFailed(logs, null, t);
    }
}
