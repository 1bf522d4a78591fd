package com.belvaren.cm.exception;

/**
 * Exception thrown by ThoriumX connection setup.
 */
public class ThoriumConnectionException extends Exception{
    private int errorCode = -1 ;
    public ThoriumConnectionException(int errorCode,String error){
        super(error) ;
        this.errorCode = errorCode ;
    }

    public int getErrorCode(){
        return errorCode ;
    }
}
