/*
 * Checked exception the form fields throw when a definition or an answer cannot be processed. It
 * carries a message, a cause, or both.
 */
package com.belvaren.forms;

public class FormProcessingException extends Exception {
    private String detail;
    public FormProcessingException() {
        super();
    }

    /**
     * Null unless the message-and-detail constructor was used.
     */
    public String getDetail() {
        return detail;
    }

    public FormProcessingException(String msg) {
        super(msg);
    }

    public FormProcessingException(String msg, String detail) {
        super(msg);
        this.detail = detail;
    }

    public FormProcessingException(Throwable cause) {
        super(cause);
    }

    public FormProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
