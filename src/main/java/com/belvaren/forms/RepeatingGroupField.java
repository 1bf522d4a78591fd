/*
 * Builds a count-prefixed list with one entry per repeated answer group. The first definition line
 * gives the template, the item suffix, the header, the separator and the footer; parseKeys takes
 * the <name> placeholders from the template, and each later line describes how one placeholder is
 * filled. render treats every answer key ending in the suffix as an item, fills a copy of the
 * template for it, and joins the items with the separator between header and footer.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepeatingGroupField extends FormField {
	private static final String logTag = "t";
	private String template;
	private String itemSuffix;
	private String header;
	private String separator;
	private String footer;
	/**
	 * Placeholder names taken from the template, in order of appearance.
	 */
	private ArrayList<String> keys;
	/**
	 * Placeholder rows keyed by their raw first cell; cell 1 gives the kind, and the remaining
	 * cells give its arguments.
	 */
	private HashMap<String, String[]> rows;

	public RepeatingGroupField(String definition) throws FormProcessingException {
		super(22);
		if (definition == null) {
			throw new FormProcessingException("Null field definition for multi question field.");
		}
		keys = new ArrayList<String>();
		rows = new HashMap<String, String[]>();
		BufferedReader reader = new BufferedReader(new StringReader(definition));
		boolean top = true;
		try {
			String line = reader.readLine();
			String[] parts;
			while (line != null) {
				if (line.trim().length() > 0) {
					parts = line.split(",");
					if (top) {
						if (parts.length != 5) {
							throw new FormProcessingException("Group field row has wrong number of entries: " + line);
						}
						template = parts[0].trim();
						itemSuffix = parts[1].trim();
						header = parts[2].trim();
						separator = parts[3].trim();
						footer = parts[4].trim();
						keys = parseKeys(template);
						top = false;
					} else {
						// The key is not trimmed, so it must match the placeholder name exactly,
						// with no surrounding spaces.
						rows.put(parts[0], parts);
					}
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			throw new FormProcessingException(e);
		}
	}

	@Override
	public String render(Map<String, String> data) throws FormProcessingException {
		String result = "";
		int count = 0;
		String itemKey;
		String item;
		String[] details;
		String[] terms;
		String listData = "";
		boolean first = true;
		for (String key : data.keySet()) {
			if (key.endsWith(itemSuffix)) {
				// Every occurrence of the suffix is removed, not only the final one; the remaining
				// prefix is used to look up the item's other answers.
				itemKey = key.replace(itemSuffix, "");
				item = template;
				for (String field : keys) {
					details = rows.get(field);
					switch (details[1]) {
					case "questionId":
						int start = Integer.parseInt(details[2]);
						int end = Integer.parseInt(details[3]);
						// Takes the text after the last / of the item key and cuts characters
						// start to end from it.
						String questionId = key.substring(key.lastIndexOf("/") + 1);
						result = questionId.substring(start, end);
						break;
					case "raw":
						// Multiplies the whole-number answers itemKey+term for each *-separated
						// term; e.g. "_qty*_price" with answers 3 and 4 gives 12, and a missing or
						// non-integer answer gives an empty string.
						terms = details[2].split("\\*");
						int number = 1;
						boolean parsed = true;
						for (String term : terms) {
							if (data.containsKey(itemKey + term)) {
								try {
									number = number * Integer.parseInt(data.get(itemKey + term));
								} catch (NumberFormatException e) {
									AppLogger.debug(logTag, "Question " + itemKey + term + " is not a whole number");
									parsed = false;
									break;
								}
							} else {
								AppLogger.debug(logTag, "Question " + itemKey + term + " not found");
								parsed = false;
								break;
							}
						}
						if (parsed) {
							result = String.valueOf(number);
						} else {
							result = "";
						}
						break;
					}
					item = item.replace("<" + field + ">", result);
					// Resetting result means a placeholder whose kind matches no case is replaced
					// with an empty string instead of the previous value.
					result = "";
				}
				if (!first) {
					listData += separator;
				}
				AppLogger.debug(logTag, "Adding item: "+ item);
				listData += item;
				count++;
				first = false;
			}
			result = "";
		}
		AppLogger.debug(logTag, "Number of items: " + count);
		if (count != 0) {
			// For two items this gives "2" + header + "A" + separator + "B" + footer; with no
			// items the result is just "0", without header or footer.
			result = count + header + listData + footer;
		} else {
			result = "0";
		}
		return result;
	}
	
	private ArrayList<String> parseKeys(String template) throws FormProcessingException {
		ArrayList<String> list = new ArrayList<String>();
		if (template == null || template.trim().length() == 0) {
			throw new FormProcessingException("Empty template!");
		}
		// A name used twice appears twice in the list; the first replace already fills every
		// occurrence.
		Pattern pattern = Pattern.compile("<([^>]+)>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(template);
		while (matcher.find()) {
			list.add(matcher.group(1).trim());
		}
		return list;
	}
}
