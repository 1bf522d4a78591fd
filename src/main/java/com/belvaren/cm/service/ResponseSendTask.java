package com.belvaren.cm.service;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.belvaren.log.AppLogger;

import java.util.TimerTask;

/**
 * Asynchronously sends the user response.
 */
class ResponseSendTask extends TimerTask {
    final CMService service ;
    final Bundle bundle ;
    ResponseSendTask(CMService service,Bundle bundle){
        this.service = service ;
        this.bundle = bundle;

    }
    @Override
    public void run() {
        Message responseMsg = Message.obtain(null, 2);
        responseMsg.setData(bundle);

        try {
            if(service.clientType1Messenger != null) {
                service.clientType1Messenger.send(responseMsg);
            }

            if(service.formReplyTo != null) {
                service.formReplyTo.send(responseMsg);
            }

            if(service.clientType4Messenger != null){
                service.clientType4Messenger.send(responseMsg);
            }

            if(service.fallbackMessenger != null){
                service.fallbackMessenger.send(responseMsg) ;
            }


            if(service.clientType8Messenger != null){
                service.clientType8Messenger.send(responseMsg) ;
            }

        }catch (RemoteException e){
            AppLogger.errorWithStackTrace(CMService.TAG,"Error sending response to send forml: ",e);
        }
    }
}
