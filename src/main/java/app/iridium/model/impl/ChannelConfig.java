/*
 * Holds one channel's status, number, flags, quality and signal, filled either directly or by
 * parsing a comma-separated line, and exposes them as five numbered counts.
 */
package app.iridium.model.impl;

import app.iridium.model.CountStatus;

/**
 * Runtime configuration of current state of a modem's iridium channel
 * 
 */
public class ChannelConfig implements CountStatus {

	protected int status;

	protected int channel;

	protected int flags;

	protected int quality;

	protected int signal;

	/**
	 * The count order differs from the parse order: first is status, second channel, third flags,
	 * fourth signal, fifth quality.
	 */
	@Override
	public int getFirstCount() {
		return status;
	}

	@Override
	public int getSecondCount() {
		return channel;
	}

	@Override
	public int getThirdCount() {
		return flags;
	}

	@Override
	public int getFourthCount() {
		return signal;
	}

	@Override
	public int getFifthCount() {
		return quality;
	}

	/**
	 * Part 0 is skipped; flags are hex, the rest decimal.
	 */
	private void parse(final String str) {
		final String[] parts = str.split(",");
		if (parts != null) {
			channel = Integer.parseInt(parts[1]);
			signal = Integer.parseInt(parts[2]);
			quality = Integer.parseInt(parts[3]);
			flags = Integer.parseInt(parts[4], 16);
			status = Integer.parseInt(parts[5]);
		}
	}

	/**
	 * Constructor
	 */
	public ChannelConfig(final int channel, final int signal, final int quality, final int flags, final int status) {
		this.channel = channel;
		this.signal = signal;
		this.quality = quality;
		this.flags = flags;
		this.status = status;
	}

	public ChannelConfig(final String msg) {
		parse(msg);
	}

}
