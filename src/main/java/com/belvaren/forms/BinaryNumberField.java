package com.belvaren.forms;

import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Renders one numeric answer as a fixed-width binary string after simple arithmetic. Definition:
 * question,bit count[,operator,operand]...[,d|o].
 */
public class BinaryNumberField extends FormField {
    private static final String TAG = BinaryNumberField.class.getSimpleName();
    private int bitWidth;
    private int packetCount;
    private static final String DECIMAL_FLAG = "d";
    private static final String OCTAL_FLAG = "o";

    ArrayList<String> operators = new ArrayList<>();
    ArrayList<String> operands = new ArrayList<>();
    private String remainder;
    private boolean isDecimalOutput = false;
    private boolean splitOverflow = false;
    private String question;

    /**
     * A null or non-integer string gives false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    //Decimal / Octal flag
    private boolean isFlag(String part) {
        return (null != part && (part.equals(DECIMAL_FLAG) || part.equals(OCTAL_FLAG)));
    }

    public BinaryNumberField(String part) throws FormProcessingException {
        super(9);

        remainder = "";
        packetCount = 1;


        String[] bits = part.trim().split(",");

        if (bits.length <= 1) {
            throw new FormProcessingException("BinaryNumberField field requires three parts in definition: " + part);
        }


        // An odd part count means the last part is a flag. "d" encodes each decimal digit
        // separately; "o" splits values too wide for the bit width.
        if (bits.length % 2 != 0) {
            // flags mode; the parameters were passed following this order
            // question name,bit count[,operator,operand]...[,DECIMAL_FLAG|OCTAL_FLAG]
            String flag = bits[bits.length - 1];

            if (flag.equals(DECIMAL_FLAG)) {
                isDecimalOutput = true;
            } else if (flag.equals(OCTAL_FLAG)) {
                splitOverflow = true;
            }
        }

        question = bits[0].trim();
        AppLogger.debug(TAG, "BinaryNumberField mQuestion " + question);
        AppLogger.debug(TAG, "BinaryNumberField parts length " + bits.length);

        try {
            bitWidth = Integer.parseInt(bits[1].trim());
            AppLogger.debug(TAG, "BinaryNumberField bits  " + bitWidth);
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }

        // Flags are skipped here, so operators (even indexes) and operands (odd indexes) pair up
        // by position.
        for (int i = 2; i < bits.length; ++i) {
            if (!isFlag(bits[i])) {
                if (i % 2 == 0) {
                    AppLogger.debug(TAG, "BinaryNumberField i % 2  " + bits[i]);
                    operators.add(bits[i]);
                } else {
                    AppLogger.debug(TAG, "BinaryNumberField i % 2 NOT  " + bits[i]);
                    operands.add(bits[i]);
                }

            }
        }
    }

    /**
     * Completes the string representing a binary value with zeros until it is as wide as the bit width
     * Or it returns the last bit width characters if the string is longer
     */
    public String padToBits(String answer) {

        String reversedAnswer;
        StringBuffer recovered;

        // Example with width 3: "10110" keeps its low bits "110", and "1" becomes "001".
        if (bitWidth < answer.length()) {
            //we need to get the substring

            reversedAnswer = new StringBuilder(answer).reverse().substring(0, bitWidth); //reverses the string
            recovered = new StringBuffer(reversedAnswer);

            answer = recovered.reverse().toString(); //return to its original state

        } else if (bitWidth > answer.length()) {
            reversedAnswer = new StringBuilder(answer).reverse().toString(); //reverses the string so the zeros can be appended
            int extraLength = bitWidth - reversedAnswer.length(); //how many zeros we need to complete the bit width

            for (int i = 0; i < extraLength; ++i) {
                reversedAnswer = new StringBuilder(reversedAnswer).append("0").toString(); //pad to the right, add new zeros to the string
            }

            recovered = new StringBuffer(reversedAnswer);

            answer = recovered.reverse().toString(); //the zeros end up on the left
        }

        return answer;
    }

    /**
     * @return the remainder
     */
    public String getRemainder() {
        return remainder;
    }

    /**
     * Returns zero outside overflow mode; otherwise returns the packet count from the last render.
     */
    public int getPacketCount() {
        if (splitOverflow) {
            return packetCount;
        } else {
            return 0;
        }
    }

    @Override
    public String render(Map<String, String> answers) throws FormProcessingException {
        if (answers.containsKey(question)) {
            String answer = answers.get(question);
            AppLogger.debug(TAG, "Input is " + answer);

            if (answer.trim().length() <= 0) {
                return "";
            }

            String stringResult;
            // A non-numeric answer throws NumberFormatException out of render.
            double doubleResult = Double.parseDouble(answer);   //to allow decimals

            // Steps run left to right with no precedence: "+,2,*,3" applied to 4 gives 18.
            for (int i = 0; i < operators.size(); ++i) {
                String operand = operands.get(i);
                int result;
                if (isInteger(operand)) {
                    result = Integer.valueOf(operand);
                } else {
                    if (answers.containsKey(operand) && isInteger(answers.get(operand))) {
                        result = Integer.valueOf(answers.get(operand));
                    } else {
                        // If an operand is neither an integer nor the name of an integer answer,
                        // its step is skipped.
                        continue;
                    }
                }

                if (operators.get(i).equals("+")) {
                    doubleResult += result;
                } else if (operators.get(i).equals("-")) {
                    doubleResult -= result;
                } else if (operators.get(i).equals("*")) {
                    doubleResult *= result;
                } else if (operators.get(i).equals("/")) {
                    // Division or modulo by zero leaves the value unchanged.
                    if (result != 0) {
                        doubleResult /= result;
                    }
                } else if (operators.get(i).equals("%")) {
                    if (result != 0) {
                        doubleResult %= result;

                    }
                }
            }
            AppLogger.debug(TAG, "After computation: " + doubleResult);

            // Only the magnitude is encoded; the sign is dropped.
            if (doubleResult < 0) {
                stringResult = String.valueOf(doubleResult);
                stringResult = new StringBuilder(stringResult).substring(1, stringResult.length()); //removes the - sign
            } else {
                stringResult = String.valueOf(doubleResult);
            }

            // Math.round rounds halves up, so 2.5 becomes 3.
            int result = (int) Math.round(Double.valueOf(stringResult));

            String binaryResult;
            packetCount = 1; // Reset in case the output mode resets from separate to normal

            if (isDecimalOutput) {
                // Example with width 4: 42 becomes "0100" followed by "0010".
                String intervalResult = Integer.toString(result); // each decimal digit is encoded on its own
                StringBuilder output = new StringBuilder();

                for (int i = 0; i < intervalResult.length(); i++) {
                    String temp = Integer.toBinaryString(Integer.valueOf(intervalResult.substring(i, i + 1)));
                    output.append(padToBits(temp));
                    AppLogger.debug(TAG, "Digit " + (i + 1) + ":" + temp);
                }

                binaryResult = output.toString();
            } else {
                // if the overflow flag is set and the result exceeds the largest value that fits in the bit width, it divides the result in packets
                if (splitOverflow) {
                    double overHundred = Math.pow(2, bitWidth) - 1;
                    double checkPoint = overHundred;

                    // Example with 7 bits: 300 exceeds 127 and is sent as 3 packets, the last
                    // holding 300 % 127 = 46.
                    if (result > checkPoint) {
                        result = splitIntoPackets(result, bitWidth);
                    }
                }

                binaryResult = padToBits(Integer.toBinaryString(result));
            }
            AppLogger.debug(TAG, "Final output: " + binaryResult);
            return binaryResult;

        } else {
            return "";
        }
    }

    private int splitIntoPackets(int intervalResult, int width) {
        double overHundred = Math.pow(2, width) - 1; // largest value that fits in the given width
        // The full-packet pattern is all ones at the bit width, e.g. "1111111" for 7 bits.
        remainder = padToBits(Integer.toBinaryString((int) Math.round(overHundred)));

        double packetValue = intervalResult / overHundred;
        packetCount = (int) Math.ceil(packetValue);

        double rest = intervalResult % overHundred;

        if ((int) rest == 0) {
            rest = overHundred; // for exact multiples, e.g. 254 with 7 bits, the last packet is a full one
        }

        AppLogger.debug(TAG, "Number divided in " + packetCount + " packets of " + overHundred + " and " + rest);

        return (int) rest;
    }

}
