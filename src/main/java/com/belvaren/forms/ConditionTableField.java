/*
 * Chooses a literal result from a CSV condition table. The first non-blank line names the question
 * columns, and each later line gives one condition per column plus the result text. render checks
 * the rows in order against the answer map and returns the result cell of the first row whose
 * columns all match, or an empty string if none does. Cells with && or || are compiled once into
 * BooleanExpression, which matches a space-separated answer as a set of selections, while a cell
 * such as b* checks whether b is one of those selections.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This field contains a table of conditions and the results in a CSV format. 
 *
 */
public class ConditionTableField extends FormField {
	private ArrayList<String> columnNames;
	private ArrayList<ArrayList<String>> conditions;
	private ArrayList<String> results;
	/**
	 * Compiled expressions keyed by their trimmed cell text; render fetches one by the cell
	 * string.
	 */
	private HashMap<String, BooleanExpression> expressions;

	/**
	 * The definition of the field is the CSV of the condition table.
	 * The top of the split line contains the names of the columns (questions) to compare against.
	 * The remains lines contain the conditions and the result in that order. 
	 * The default column marker is *= any answer.
	 *  
	 * @param definition
	 * @throws FormProcessingException
	 */
	public ConditionTableField(String definition) throws FormProcessingException {
		super(1);
		if (definition == null) {
			throw new FormProcessingException("Null field definition for multi question field.");
		}
		columnNames = new ArrayList<String>();
		conditions = new ArrayList<ArrayList<String>>();
		results = new ArrayList<String>();
		expressions = new HashMap<String, BooleanExpression>();
		BufferedReader reader = new BufferedReader(new StringReader(definition));
		boolean top = true;
		try {
			String line = reader.readLine();
			String[] parts;
			while (line != null) {
				if (line.trim().length() > 0) {
					parts = line.split(",");
					if (top) {
						for (int i = 0; i < parts.length; i++) {
							columnNames.add(parts[i].trim());
						}
						top = false;
					} else {
						// Because split drops trailing empty parts, each row needs a non-empty
						// result cell to reach columnNames.size() + 1 entries.
						if (parts.length != columnNames.size() + 1) {
							throw new FormProcessingException("Multi part field row has wrong number of entries: " + line);
						}
						ArrayList<String> list = new ArrayList<String>();
						for (int i = 0; i < parts.length - 1; i++) {
							String part = parts[i].trim();
							list.add(part);
							if (isBooleanExpression(part)) {
								expressions.put(part, new BooleanExpression(part));
							}
						}
						conditions.add(list);
						results.add(parts[parts.length - 1].trim());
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
		int match;
		ArrayList<String> row;
		for (int i = 0; i < conditions.size(); i++) {
			row = conditions.get(i);
			match = 0;
			for (int j = 0; j < row.size(); j++) {
				String condition = row.get(j);
				String questionId = columnNames.get(j);
				// The exact * cell is tested first, so it accepts any answer or none before any
				// wildcard-suffix handling is reached.
				if (condition.equals("*")) {
					match++;
				} else if (isBooleanExpression(condition) && data.containsKey(questionId)) {
					String test = data.get(questionId);
					String[] parts1 = test.split("\\s+");
					boolean result2;
					result2 = expressions.get(condition).matches(parts1);
					AppLogger.debug("FP", "Testing: " + data.get(questionId) + " against " + condition);
					if (!result2) {
						AppLogger.debug("FP", "Result: false");
						// A failed expression skips the increment but keeps checking later
						// columns; the row can no longer reach a full count.
						continue;
					}
					AppLogger.debug("FP", "Result: true");
					match++;
				} else if (data.containsKey(questionId)) {
					if (condition.equals(data.get(questionId))) {
						match++;
					} else {
						// check for multi selection choice value
						if (condition.contains("*") && data.containsKey(questionId)) {
							if (Arrays.asList(data.get(questionId).split("\\s+")).contains(condition.replace("*", ""))) {
								match++;
							}
							// Whether or not the selection was found, the loop goes on to the next
							// column; a miss only leaves match short of row.size().
							continue;
						}
						break;
					}
				} else {
					break;
				}
			}
			if (match == row.size()) {
				// Unlike a key lookup, the result cell text is returned as it stands.
				result = results.get(i);
				break;
			}
		}
		return result;
	}

	private boolean isBooleanExpression(String condition) {
		boolean result = false;
		if (condition.contains("&&") || condition.contains("||")) {
			result = true;
		}
		return result;
	}

	/**
	 * Bits per distinct operand in first-seen order (a=1, b=2, c=4); the clauses are the || parts,
	 * each holding its && operand bits.
	 */
	public static class BooleanExpression {
		private HashMap<String, Integer> operandBits = new HashMap<String, Integer>();
		private ArrayList<ArrayList<Integer>> clauses;

		public BooleanExpression(String rawExpression) {
			AppLogger.debug("FP", "Parsing boolean answer: " + rawExpression);
			String[] orParts = rawExpression.split("\\s*\\|\\|\\s*");
			clauses = new ArrayList<ArrayList<Integer>>(orParts.length);
			int n = 0;
			for (String disjunct : orParts) {
				String[] andParts = disjunct.split("\\s*\\&\\&\\s*");
				ArrayList<Integer> clause = new ArrayList<Integer>(andParts.length);
				for (String x : andParts) {
					if (operandBits.containsKey(x)) {
						clause.add(operandBits.get(x));
					} else {
						AppLogger.debug("FP", "Value: " + n + " String: " + x);
						int b = 1 << n;
						operandBits.put(x, b);
						clause.add(b);
						n++;
					}
				}
				clauses.add(clause);
			}
		}

		// True only when exactly one clause covers exactly the given set of answers.
		public boolean matches(String[] tests) {
			int bits = 0;
			boolean result = false;
			for (int i = 0; i < tests.length; i++) {
				String test = tests[i].trim();
				if (!operandBits.containsKey(test)) {
					return false;
				}
				bits |= operandBits.get(test);
			}
			for (ArrayList<Integer> clause : clauses) {
				boolean terms = true;
				int termBits = 0;
				for (Integer term : clause) {
					// A clause passes only if each of its operands is among the answers and its
					// bits equal the answers' bits exactly; e.g. "a || a && b" with {a,b} passes
					// only the second clause.
					if ((term & bits) == 0) {
						terms = false;
						break;
					} else {
						termBits |= term;
					}
				}
				if (terms && termBits != bits) {
					terms = false;
				}
				if (terms) {
					if (!result) {
						result = true;
					} else {
						// Two clauses covering the same answers, as in "a && b || b && a", make
						// the result false.
						return false;
					}
				}
			}
			return result;
		}
	}

}
