/*
 * Maps a numeric answer to an outcome through a list of ranges. The first non-blank line of the
 * definition is the answer key, and each later "min,max,outcome" line adds one row, where * leaves
 * that bound open. render returns the outcome of the first row whose inclusive bounds hold the
 * parsed answer, or NONE.
 */
package com.belvaren.forms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

public class RangeField extends FormField {

	private ArrayList<Double> minValues;
	private ArrayList<Double> maxValues;
	private ArrayList<String> outcomes;
	private String answerKey;
	public RangeField(String definition) throws FormProcessingException {
		super(2);
		if (definition == null) {
			throw new FormProcessingException("Null field definition in range field.");
		}
		minValues = new ArrayList<Double>();
		maxValues = new ArrayList<Double>();
		outcomes = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(definition));
		boolean top = true;
		try {
			String line = reader.readLine();
			String[] parts;
			while (line != null) {
				String trimmed = line.trim();
				if (trimmed.length() > 0) {
					if (top) {
						answerKey = trimmed;
						top = false;
					} else {
						parts = trimmed.split(",");
						if (parts.length != 3) {
							throw new FormProcessingException("Row in range field has wrong number of arguments! "+line);
						}
						// Null stands for an open bound; Double.parseDouble accepts surrounding
						// spaces, so " 5" parses, while text such as "abc" fails construction.
						Double min = null;
						Double max = null;
						if (!parts[0].trim().equals("*")) {
							try {
								min = Double.parseDouble(parts[0]);
							} catch (NumberFormatException e) {
								throw new FormProcessingException(e);
							}
						}
						minValues.add(min);
						if (!parts[1].trim().equals("*")) {
							try {
								max = Double.parseDouble(parts[1]);
							} catch (NumberFormatException e) {
								throw new FormProcessingException(e);
							}
						}
						maxValues.add(max);
						outcomes.add(parts[2].trim());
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
		// Returned when no row matches, including when the answer is missing and every row needs a
		// value.
		String result = "NONE";
		Double value = null;
		Double min;
		Double max;
		for (int i = 0; i < minValues.size(); i++) {
			min = minValues.get(i);
			max = maxValues.get(i);
			if (data.containsKey(answerKey) && data.get(answerKey) != null) {
				try {
					value = Double.parseDouble(data.get(answerKey));
				} catch (NumberFormatException e) {
					// A missing or non-numeric answer leaves value null, so only a row with both
					// bounds open (*,*) can still match.
					value = null;
				}
			}
			if (min == null) {
				if (max == null || (value != null && value <= max)) {
					result = outcomes.get(i);
					break;
				}
			} else {
				if (value == null ) {
					continue;
				} else if (value >= min) {
					if (max == null) {
						result = outcomes.get(i);
						break;
					} else if (value <= max) {
						result = outcomes.get(i);
						break;
					}
				}
			}
		}
		return result;
	}

}
