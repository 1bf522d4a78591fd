/*
 * Carries an HTTP status code and a response message as a checked exception, with both fields
 * settable after construction.
 */
package com.obvavik.utils;

public class WebServiceHttpResponseException extends Exception {

	private static final long serialVersionUID = -350764814563848348L;

	private int statusCode;

	private String responseMessage;

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Returns the response message instead of a superclass message, so after the status-only
	 * constructor getMessage gives null.
	 */
	@Override
	public String getMessage() {
		return responseMessage;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public WebServiceHttpResponseException(int statusCode, String responseMessage) {
		super();
		this.statusCode = statusCode;
		this.responseMessage = responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public WebServiceHttpResponseException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}
}
