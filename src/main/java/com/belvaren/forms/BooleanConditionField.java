/*
 * Picks an answer value from a condition table. The constructor reads a CSV definition: the first
 * non-blank line names the question columns, and each later line holds one condition per column
 * followed by a result key. Conditions containing && or || are compiled into BooleanExpression
 * objects and cached by their text. render walks the rows in order and, at the first row whose
 * columns all match, looks its result key up in the answer map. BooleanExpression stores clauses
 * as operand bits so that a space-separated multi-answer can be compared as a set.
 */
package com.belvaren.forms;

import com.belvaren.log.AppLogger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BooleanConditionField extends FormField {
	/**
	 * Question ids from the header line; column j of every row is tested against the answer for
	 * columnNames.get(j).
	 */
	private ArrayList<String> columnNames;
	private ArrayList<ArrayList<String>> conditions;
	/**
	 * Result cell of each row, at the same index as its conditions; render uses it as a key into
	 * the answer map, not as the output text.
	 */
	private ArrayList<String> results;
	/**
	 * Compiled expressions keyed by their trimmed cell text, so render can find one from the cell
	 * string and identical cells share one entry.
	 */
	private HashMap<String, BooleanExpression> expressions;

	/**
	 * The definition of the field is the CSV of the condition table. <br>
	 * The top of the split line contains the names of the columns (questions)
	 * to compare against. <br>
	 * The remains lines contain the conditions and the result in that order.
	 * <br>
	 * The default column marker is *= any answer
	 * 
	 * @param definition
	 * @throws FormProcessingException
	 */
	public BooleanConditionField(String definition) throws FormProcessingException {
		super(9);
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
						// String.split drops trailing empty strings, so a row ending in an empty
						// result cell yields too few parts and is rejected like a short row.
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

	/**
	 * Logs outcomes under the FP tag without asserting them; e.g. "a && b" against {"a","b","c"}
	 * logs false because "c" is not an operand.
	 */
	public static void runSelfTest() {
		BooleanExpression expression1 = new BooleanExpression("a && b");
		AppLogger.debug("FP", "Simple AND Test: "+expression1.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Simple AND One Item: "+expression1.matches(new String[]{"a"}));
		AppLogger.debug("FP", "Simple AND Extra Item: "+expression1.matches(new String[]{"a", "b", "c"}));
		
		BooleanExpression expression2 = new BooleanExpression("a || b");
		AppLogger.debug("FP", "Simple OR Test First: "+expression2.matches(new String[]{"a"}));
		AppLogger.debug("FP", "Simple OR Test Second: "+expression2.matches(new String[]{"b"}));
		AppLogger.debug("FP", "Simple OR Test Both: "+expression2.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Simple OR Extra Item: "+expression2.matches(new String[]{"a", "c"}));
		
		// With b and c both present the bits are 7, but the clauses cover only 3 and 5, so the
		// Both line logs false.
		BooleanExpression expression3 = new BooleanExpression("a && b || a && c");
		AppLogger.debug("FP", "Complex 1. First AND true: "+expression3.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Complex 1. Second AND true: "+expression3.matches(new String[]{"a", "c"}));
		AppLogger.debug("FP", "Complex 1. Both AND true: "+expression3.matches(new String[]{"a", "b", "c"}));
		AppLogger.debug("FP", "Complex 1. Extra: "+expression3.matches(new String[]{"a", "b", "d"}));
		
		BooleanExpression expression4 = new BooleanExpression("a || b || c");
		AppLogger.debug("FP", "Triple OR Test First: "+expression4.matches(new String[]{"a"}));
		AppLogger.debug("FP", "Tirple OR Test Second: "+expression4.matches(new String[]{"b"}));
		AppLogger.debug("FP", "Triple OR Test Third: "+expression4.matches(new String[]{"c"}));
		AppLogger.debug("FP", "Triple OR Test First Two: "+expression4.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Triple OR Test Second Two: "+expression4.matches(new String[]{"c", "b"}));
		AppLogger.debug("FP", "Triple OR Test All: "+expression4.matches(new String[]{"a", "b", "c"}));
		AppLogger.debug("FP", "Triple OR Extra Item: "+expression4.matches(new String[]{"a", "d"}));
		
		
		BooleanExpression expression5 = new BooleanExpression("a && b && c");
		AppLogger.debug("FP", "Triple AND Test All: "+expression5.matches(new String[]{"a", "b", "c"}));
		AppLogger.debug("FP", "Triple AND Test First: "+expression5.matches(new String[]{"a"}));
		AppLogger.debug("FP", "Tirple AND Test Second: "+expression5.matches(new String[]{"b"}));
		AppLogger.debug("FP", "Triple AND Test Third: "+expression5.matches(new String[]{"c"}));
		AppLogger.debug("FP", "Triple AND Test First Two: "+expression5.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Triple AND Test Second Two: "+expression5.matches(new String[]{"c", "b"}));
		AppLogger.debug("FP", "Triple AND Extra Item: "+expression5.matches(new String[]{"a", "b", "c", "d"}));
		
		BooleanExpression expression6 = new BooleanExpression("a && b && d || a && b && e || a && c && d || a && c && e");
		AppLogger.debug("FP", "Complex 2. First AND true: "+expression6.matches(new String[]{"a", "b", "d"}));
		AppLogger.debug("FP", "Complex 2. Second AND true: "+expression6.matches(new String[]{"a", "b", "e"}));
		AppLogger.debug("FP", "Complex 2. Third AND true: "+expression6.matches(new String[]{"a", "c", "d"}));
		AppLogger.debug("FP", "Complex 2. Fourth AND true: "+expression6.matches(new String[]{"a", "c", "e"}));
		AppLogger.debug("FP", "Complex 2. First two true: "+expression6.matches(new String[]{"a", "b", "c", "e"}));
		AppLogger.debug("FP", "Complex 2. Extra: "+expression6.matches(new String[]{"a", "b", "d", "f"}));
		
		// The a && b clause is what makes {"a","b"} true: only that clause's bits equal 3.
		BooleanExpression expression7 = new BooleanExpression("a || b || a && b");
		AppLogger.debug("FP", "Any of a, b a present: "+expression7.matches(new String[]{"a"}));
		AppLogger.debug("FP", "Any of a, b b present: "+expression7.matches(new String[]{"b"}));
		AppLogger.debug("FP", "Any of a, b a and b present: "+expression7.matches(new String[]{"a", "b"}));
		AppLogger.debug("FP", "Any of a, extra present: "+expression7.matches(new String[]{"a", "c"}));
		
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
				// A * cell accepts the column even when the question has no answer at all.
				if (condition.equals("*")) {
					match++;
				} else if (isBooleanExpression(condition) && data.containsKey(questionId)) {
					String test = data.get(questionId);
					// The answer is split into whitespace-separated selections, e.g. "a b" becomes
					// {"a","b"} and matches the expression a && b.
					String[] parts1 = test.split("\\s+");
					boolean result2;
					result2 = expressions.get(condition).matches(parts1);
					AppLogger.debug("FP", "Testing: " + data.get(questionId) + " against " + condition);
					if (!result2) {
						AppLogger.debug("FP", "Result: false");
						// A failed expression only withholds the increment; later columns are
						// still checked, but match can no longer reach row.size(), so this row
						// cannot win.
						continue;
					}
					AppLogger.debug("FP", "Result: true");
					match++;
				} else if (data.containsKey(questionId)) {
					if (condition.equals(data.get(questionId))) {
						match++;
					} else {
						break;
					}
				} else {
					break;
				}
			}
			// The first fully matched row decides and stops the search, even if its result key has
			// no answer, in which case the result stays empty.
			if (match == row.size()) {
				if (data.containsKey(results.get(i))) {
					result = data.get(results.get(i));
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Only cells containing && or || count as expressions, so a single-operand cell like "a" is
	 * compared as plain text.
	 */
	private boolean isBooleanExpression(String condition) {
		boolean result = false;
		if (condition.contains("&&") || condition.contains("||")) {
			result = true;
		}
		return result;
	}

	/**
	 * An OR of AND clauses with no parentheses or negation, so && binds within each || part.
	 */
	private static class BooleanExpression {
		/**
		 * Each distinct operand gets its own bit in first-seen order; for a, b and c these are 1,
		 * 2 and 4.
		 */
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
						// Java takes the shift count mod 32, so a 33rd distinct operand would get
						// the same bit as the first.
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
			// Duplicate answers OR into the same bit, and any answer that is not an operand makes
			// the result false at once.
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
					// Every operand of the clause must be among the answers: for clause a && b
					// with answers {a}, b's bit 2 is missing from bits 1.
					if ((term & bits) == 0) {
						terms = false;
						break;
					} else {
						termBits |= term;
					}
				}
				// The clause must also cover every answer: for "a || b" with {a, b}, clause a
				// gives termBits 1 against bits 3 and is rejected.
				if (terms && termBits != bits) {
					terms = false;
				}
				if (terms) {
					if (!result) {
						result = true;
					} else {
						// A second covering clause, as in "a && b || b && a", makes the whole test
						// false.
						return false;
					}
				}
			}
			return result;
		}
	}
}
