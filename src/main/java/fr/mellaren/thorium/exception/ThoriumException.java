package fr.mellaren.thorium.exception;

public class ThoriumException extends Exception {
    private static final long serialVersionUID = 3104755486406944608L;

    /**
     * Stays -1 unless the (int, String) constructor is used.
     */
    private int errorCode = -1;

    public ThoriumException(String errorMessage) {
        super(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Mapping to known Java Exception.
     * @param errorMessage, the message
     * @param cause, the java exception
     */
    public ThoriumException(String errorMessage, Throwable cause) {
        super(errorMessage);
        // Only the stack trace of cause is copied, so getCause() stays null; a null cause throws
        // NullPointerException here.
        this.setStackTrace(cause.getStackTrace());
    }

    public ThoriumException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }
}
