/*
 * Parses a comma-separated schedule line of hex fields into a date, slot, level, code and flag,
 * exposed as a timed status.
 */
package app.iridium.model.impl;

import app.iridium.model.TimedStatus;

import java.util.Date;

/**
 * Generic scheduler message entry
 * 
 */
public class ScheduleEntry implements TimedStatus {

	protected Date date;

	protected int level;

	protected int slot;

	protected int code;

	protected int flag;

	@Override
	public Date getTimestamp() {
		return date;
	}

	@Override
	public int getSecondValue() {
		return level;
	}

	@Override
	public int getThirdValue() {
		return code;
	}

	@Override
	public int getFourthValue() {
		return slot;
	}

	@Override
	public int getFifthValue() {
		return flag;
	}

	private void parse(final String msg) {
		final String[] parts = msg.split(",");

		if (parts != null) {

			date = new Date();

			// setYear counts from 1900, so the year becomes 1900 + 107 + the hex value of part 1.
			date.setYear(Integer.parseInt(parts[1], 16) + 107);
			// Setting day 1 before the month keeps a current day such as 31 from rolling into the
			// next month when the new month is shorter.
			date.setDate(1);
			date.setMonth(Integer.parseInt(parts[2], 16) - 1);
			date.setDate(Integer.parseInt(parts[3], 16));
			date.setHours(Integer.parseInt(parts[4], 16));
			date.setMinutes(Integer.parseInt(parts[5], 16));
			date.setSeconds(0);
			slot = Integer.parseInt(parts[6], 16);

			// Part 7 packs a one-digit level before a hex code.
			level = Integer.parseInt(parts[7].charAt(0) + "");

			code = Integer.parseInt(parts[7].substring(1), 16);

			flag = Integer.parseInt(parts[8].charAt(0) + "");

		}
	}

	/**
	 * Constructor
	 */
	public ScheduleEntry(final String msg) {
		parse(msg);
	}

}
