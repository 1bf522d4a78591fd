/*
 * Turns the answers to several questions into one fixed-width binary value by matching them
 * against a table of rows. The constructor reads a text definition. Its first non-blank line names
 * the questions and the bit width, and each later line holds one pattern cell per question plus a
 * value or a 'binary_' function. Rows, values and functions are kept in parallel lists with the
 * same index. render tries the rows in order, and the first row whose every cell matches gives the
 * output: the row value written in mBitCount bits, or the result of its function. If no row
 * matches, it returns an empty string.
 */
package com.belvaren.forms;

import android.text.TextUtils;

import com.belvaren.log.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BinaryMultiField extends FormField
{
	private ArrayList <String>mQuestions;
	private ArrayList <ArrayList <String>>mRows;
	/**
	 * Holds -1 when the row uses a function; in that case mBinaryFunctions holds the function
	 * text, and otherwise it holds an empty string.
	 */
	private ArrayList <Long>mBinaryValues;
	private ArrayList <String>mBinaryFunctions;
	private int mBitCount;

    // An expression of '||'-separated clauses of '&&'-joined words. Each word gets its own bit;
    // an answer matches when exactly one clause covers all of its words.
    private static class BooleanAnswer
    {
        /**
         * One list of single-bit masks per clause, kept in source order.
         */
        private ArrayList <ArrayList <Integer>>mClauses;
        /**
         * Maps each distinct word to its own bit: the first new word gets 1, the next 2, then 4,
         * and so on.
         */
        private HashMap <String, Integer>mBitMap;

        public BooleanAnswer(String expr)
        {
            mBitMap = new HashMap<>();

            AppLogger.debug("FP", "Parsing boolean answer: " + expr);

            String [] clauses = expr.split("\\s*\\|\\|\\s*");

            mClauses = new ArrayList<ArrayList<Integer>>(clauses.length);

            int value = 0;

            for(String c: clauses)
            {
                String [] matches = c.split("\\s*\\&\\&\\s*");
                ArrayList <Integer>answer = new ArrayList<Integer>(matches.length);

                for(String s: matches)
                {
                    if (mBitMap.containsKey(s))
                    {
                        // A repeated word reuses its bit, so 'a && b || a' gives the clauses [1,2]
                        // and [1].
                        answer.add(mBitMap.get(s));
                    }
                    else
                    {
                        AppLogger.debug("FP", "Value: " + value + " String: " + s);
                        int k = 1 << value;
                        mBitMap.put(s, k);
                        answer.add(k);
                        ++value;
                    }
                }

                mClauses.add(answer);
            }
        }

        /**
         * Every answer word must be a known word, or the result is false. The OR of the answer's
         * bits must then equal the OR of exactly one clause. With 'red && blue || green' (red 1,
         * blue 2, green 4), 'Blue red' gives 3 and matches only the first clause, so the result is
         * true; 'red' alone gives 1, which no clause covers, so the result is false.
         */
        public boolean matches(String [] words)
        {
            int matchVector = 0;

            boolean result;

            for(int i=0; i<words.length; ++i)
            {
                // Answer words are trimmed and lowercased here because the rows' tokens were
                // lowercased when they were parsed.
                String s = words[i].trim().toLowerCase();
                if (mBitMap.containsKey(s))
                {
                    matchVector |= mBitMap.get(s);
                }
                else
                {
                    return(false);
                }

            }

            int count = 0;

            for(ArrayList <Integer>c: mClauses)
            {
                int m = 0;
                result = true;

                for(Integer i: c)
                {
                    if ((i & matchVector) != 0)
                    {
                        m = m | i;
                    }
                    else
                    {
                        result = false;
                        break;
                    }
                }

                // A clause whose words are all present does not count if it leaves some answer
                // words uncovered.
                if (result && m != matchVector)
                    continue;

                if (result)
                {
                    // A second matching clause, as from a repeated clause, makes the whole test
                    // fail.
                    if (count > 0)
                        return(false);
                    else
                        count = 1;
                }
            }

            return(count == 1);
        }
    }

    /**
     * Keyed by the lowercased row token, so render can look up a cell's parsed expression by the
     * cell text itself.
     */
    private HashMap <String, BooleanAnswer>mBooleanAnswers;

	public BinaryMultiField(String part) throws FormProcessingException
	{
		super(13);

		if (part == null)
		{
			throw new FormProcessingException("Null field definition for multi question field.");
		}

		mQuestions = new ArrayList<String> ();
		mRows = new ArrayList <ArrayList<String>> ();
		mBinaryValues = new ArrayList<Long> ();
		mBinaryFunctions = new ArrayList<String> ();
        mBooleanAnswers = new HashMap <String, BooleanAnswer>();

		BufferedReader input = new BufferedReader(new StringReader(part));

		try
		{
			String s;
			boolean first = true;

			for(s = input.readLine(); s!= null; s = input.readLine())
			{
				if (s.trim().length() <= 0)
				{
					continue;
				}

				// Commas separate the cells, so a function's own arguments use ';' instead;
				// resolveFunction turns them back.
				String [] bits = s.split(",");

				if (first)
				{
					if (bits.length < 2)
					{
						throw new FormProcessingException("Must specify at least one question and bit count for binary_multi: " + s);
					}

					for(int i=0; i<bits.length - 1; ++i)
					{
						mQuestions.add(bits[i].trim());
					}

					first = false;
					try
					{
						// Integer.valueOf accepts only plain decimal here, unlike the row values,
						// which also take hex and octal.
						mBitCount = Integer.valueOf(bits[bits.length - 1].trim());
					}
					catch (NumberFormatException e)
					{
						throw new FormProcessingException("Bit count not an integer value in binary multi:" + s);
					}
				}
				else
				{
					// Read in field change value

					if (bits.length != (mQuestions.size() + 1))
					{
						// Each row must have one cell per question plus the value cell.
						throw new FormProcessingException("Multi part field row has wrong number of entries: " + s);
					}

					ArrayList <String>responses = new ArrayList<String> ();

					for(int i=0; i<bits.length - 1; ++i)
					{
                        // Cells are lowercased at parse time, and render lowercases answers before
                        // comparing.
                        String token = bits[i].trim().toLowerCase();

						responses.add(token);

                        if (isBooleanExpression(token))
                        {
                            mBooleanAnswers.put(token, new BooleanAnswer(token));
                        }
					}

					mRows.add(responses);

					bits[bits.length - 1] = bits[bits.length - 1].trim();
					try
					{
						// Long.decode accepts 0x or # hex, leading-0 octal, or decimal, with an
						// optional sign. The empty function string marks a plain value.
						mBinaryValues.add( Long.decode(bits[bits.length - 1]));
						mBinaryFunctions.add("");
					}
					catch (NumberFormatException e)
					{
						// Any other text starting with 'binary_' is kept as a function and
						// resolved again on each render.
						if (bits[bits.length - 1].startsWith("binary_"))
						{
							mBinaryValues.add(Long.valueOf(-1));
							mBinaryFunctions.add(bits[bits.length - 1]);
						}
						else
						{
							throw new FormProcessingException("Value in binary multi row must be a hex, octal, decimal integer or a binary function (ex:binary_code:Q01,5): " + s);
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new FormProcessingException(e);
		}
	}

	@Override
	public String render(Map <String, String> answers) throws FormProcessingException
	{
		for(int i=0; i<mRows.size(); ++i)
		{
			ArrayList <String> matches = mRows.get(i);

			// Counts the matched cells; the row wins only when this count equals the number of
			// cells.
			int found = 0;

			for(int j=0; j<matches.size(); ++j)
			{
				String match = matches.get(j).trim();
				String keyName = mQuestions.get(j);

				if (match.equals("*")) // A wildcard so it doesn't matter what is in the question's answer
				{
					++found;
					continue;
				}

                // A boolean cell for an unanswered question falls through to the checks below,
                // which fail and break.
                if (isBooleanExpression(match) && answers.containsKey(keyName))
                {
                    String answer = answers.get(keyName);

                    String [] answerWords = answer.split("\\s+");

                    AppLogger.debug("FP", "Testing: " + answers.get(keyName) + " against " + match);
                    boolean result = mBooleanAnswers.get(match).matches(answerWords);

                    if (!result)
                    {
                        AppLogger.debug("FP", "Result: false");
                        // Continuing without incrementing leaves found short of the cell count, so
                        // this row cannot win.
                        continue;
                    }

                    AppLogger.debug("FP", "Result: true");

                    ++found;

                    continue;
                }

                // The cell is already lowercase, so this exact comparison ignores case.
                if (answers.containsKey(keyName) && match.equals(answers.get(keyName).toLowerCase()))
				{
					++found;
					continue;
				}
				else if (answers.containsKey(keyName) && match.contains("*")) // The match could be a sub-string.
				{
					// A cell containing '*' matches whole words: '*red*' becomes ' red ', which is
					// found in ' dark red car ' but not in ' reddish '.
					String x = " " + answers.get(keyName).toLowerCase() + " ";  // Pad with spaces so we don't match substrings
					String y = " " + match.replace("*", "") + " ";

					if (x.contains(y))
					{
						++found;
					}

					continue;
				}

				// Doesn't match. Next batch of answers
				break;
			}

			// Rows are tried in order and the first full match wins, so more specific rows must
			// come before general ones.
			if (found == matches.size())
			{
				if (!TextUtils.isEmpty(mBinaryFunctions.get(i)))
				{
					return(resolveFunction(mBinaryFunctions.get(i), answers));
				}
				else
				{
					return(FormProcessor.toBinaryString(mBinaryValues.get(i), mBitCount));
				}
			}

			// Go to next row

		}

		return("");
	}

    private boolean isBooleanExpression(String match)
    {
        return(match.contains("&&") || match.contains("||"));
    }

	private String resolveFunction(String s, Map <String, String> surveyValues) throws FormProcessingException
	{
		FormField f;

		if (s == null)
		{
			return("");
		}

		if (s.length() == 0)
		{
			return("");
		}

		String tag;

		// 'binary_name:args' builds another field from the tag and the arguments, with ';' turned
		// back into ','. For example, 'binary_code:Q01;5' gives tag 'binary_code' and arguments
		// 'Q01,5'. The built field is rendered against the same answers.
		if (s.startsWith("binary_") && s.contains(":"))
		{
			tag = s.substring(0, s.indexOf(":"));
			f = FormField.create(tag, s.substring(s.indexOf(":") + 1).replace(";", ","), 2, null);

			if (f != null)
			{
				return(f.render(surveyValues));
			}
			else
			{
				return("");
			}
		}

		// Text without a colon is tried as a number. A stored function already failed Long.decode
		// at parse time, so such a row yields an empty string here.
		try
		{
			long val = Long.decode(s);

			return(FormProcessor.toBinaryString(val, mBitCount));
		}
		catch (NumberFormatException e)
		{
			return("");
		}

	}
}
