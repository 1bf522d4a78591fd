package app.iridium.model.impl;

import app.iridium.model.TextStatus;

/**
 * Status holding a single code and no text.
 * 
 */
public class ChannelId implements TextStatus {

	/**
	 * Only a code is held; both text getters return null.
	 */
	private int value;

	public ChannelId(final int value) {
		this.value = value;
	}

	@Override
	public int getCode() {
		return value;
	}

	@Override
	public String getFirstText() {
		return null;
	}

	@Override
	public String getSecondText() {
		return null;
	}

}
