package com.belvaren.forms;

import java.util.ArrayList;
import java.util.Map;

/**
 * The not exists field will return the default value if no answer for any of the questions exists in the map, 
 * otherwise it will return empty string.
 * 
 *
 */
public class NotExistsField extends FormField {
	private ArrayList<String> conditionKeys;
	private String defaultValue;
	/**
	 * The last item in the list is the return value if all conditions are false
	 * 
	 * @param keysString
	 * @throws FormProcessingException
	 */
	public NotExistsField(String keysString) throws FormProcessingException {
		super(8);
		conditionKeys = new ArrayList<String>();
		// Blank entries are dropped. The last remaining entry is the default value and the rest
		// are question keys, so "q1, q2, NA" gives keys q1, q2 and default NA.
		String[] parts = keysString.split(",");
		for (String part : parts) {
			part = part.trim();
			if (part.length() > 0) {
				conditionKeys.add(part);
			}
		}
		if (conditionKeys.size() < 2) {
			throw new FormProcessingException("not_exists field must have one question and a value: " + keysString);
		} else {
			defaultValue = conditionKeys.remove(conditionKeys.size() - 1);
		}
	}

	@Override
	public String render(Map<String, String> data) throws FormProcessingException {
		String result = defaultValue;
		for (String key : conditionKeys) {
			// Only the presence of the key counts, so even an empty answer suppresses the default.
			if (data.containsKey(key)) {
				result = "";
				break;
			}
		}
		return result;
	}

}
