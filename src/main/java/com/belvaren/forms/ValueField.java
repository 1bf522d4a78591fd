package com.belvaren.forms;

import java.util.Map;

/**
 * This field returns a value of a specified question. 
 *
 */
public class ValueField extends FormField {
	private String questionKey;
	public ValueField(String question) {
		super(0);
		questionKey = question.trim();
	}

	@Override
	public String render(Map<String, String> data) throws FormProcessingException {
		// A null map or an unanswered question gives an empty string.
		if (data == null || !data.containsKey(questionKey)) {
			return "";
		}
		return data.get(questionKey);
	}
}
