package com.belvaren.forms;

import android.text.TextUtils;

import com.belvaren.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * String binary encoding field
 *
 */
public class BinaryEncodingField extends FormField {
    private static final String TAG = "BinaryEncodingField";
    private static final String DEFAULT_ENCODING = "US-ASCII";

    private String question;
    private String encoding;
    private int length;

    /**
     * Contruct BinaryEncodingField from definition. Field definitions are coma separated, with the first part being the question identifier,
     * the second part being the number of bits used to encode the byte length of the answer, and an optional third part naming the charset
     * e.g. QuestionX, 15
     *
     * @param nodeDefinition comma separated field definition
     * @throws FormProcessingException
     */
    public BinaryEncodingField(String nodeDefinition) throws FormProcessingException {
        // Fewer than two comma-separated parts fails construction. A fourth or later part is
        // ignored, and the charset is then the default, because the charset is read only when
        // there are exactly three parts.
        super(20);
        String[] parts = nodeDefinition.trim().split(",");
        AppLogger.debug(TAG,"BinaryEncodingField parts length " + parts.length);
        if (parts.length <= 1) {
            throw new FormProcessingException("BinaryEncodingField field requires two or three parts in definition: " + nodeDefinition);
        }
        question = parts[0].trim();
        try {
            // A length that does not parse as an integer fails construction. A length of zero or
            // less turns off the byte-count prefix in render.
            length = Integer.valueOf(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new FormProcessingException(e);
        }

        if (parts.length == 3) {
            encoding = parts[2].trim();
        }

        if (TextUtils.isEmpty(encoding)) {

            encoding = DEFAULT_ENCODING;
        }

        // An unknown charset name falls back to US-ASCII instead of failing.
        if(!Charset.isSupported(encoding)){
            encoding = DEFAULT_ENCODING;
        }
    }

    @Override
    public String render(Map<String, String> variables) throws FormProcessingException {
        // A missing question or an all-blank answer renders as an empty string, with no length
        // prefix.
        if (variables.containsKey(question)) {
            String answer = variables.get(question);
            AppLogger.debug(TAG, "Pre-answer: " + answer);
            if (answer.trim().length() > 0) {
                // Stays -1 if encoding fails, which suppresses the prefix below.
                int byteLength = -1;
                try {
                    byteLength = answer.getBytes(encoding).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AppLogger.error(TAG,"Unsupported encoding: " + encoding);
                }
                String value = "";
                // The output is the byte count in exactly length bits, then 8 bits per encoded
                // byte. Example: "Hi" in US-ASCII with length 8 gives 00000010 followed by
                // 0100100001101001.
                if(length > 0 && byteLength > 0){
                    value = toBinaryPadded(byteLength, length);
                }
                AppLogger.debug(TAG, "Length: " + byteLength + " " + value);
                AppLogger.debug(TAG, "TextToBinary(answer): " + textToBinary(answer, encoding));

                // The untrimmed answer is encoded, so surrounding spaces count in both the prefix
                // and the payload.
                value = value + textToBinary(answer, encoding);
                AppLogger.debug(TAG, "Final value: " + value);
                return value;
            }
        }
        return "";
    }


    /**
     * Take a string and return a binary string representation
     *
     * @param inString String to convert to binary
     *
     * @return String containing the binary representation of the supplied text
     */
    public static String textToBinary(String inString, String encoding) {
        byte[] bytes = null;
        try {
            bytes = inString.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AppLogger.error(TAG,"Unsupported encoding: " + encoding);
            return "";
        }
        StringBuilder binary = new StringBuilder();
        int val;
        for (byte curByte : bytes) {
            // The byte is sign-extended, but only bit 7 is tested before each shift. Each byte
            // therefore yields exactly its own 8 bits, most significant first; for example -1
            // gives 11111111.
            val = curByte;
            for (int i = 0; i < 8; i++) {
                binary.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
        }

        return binary.toString();
    }

    /**
     * Get the binary representation of the supplies integer. Binary will be padded with 0s or truncated so that it is the length of the
     * supplied "padSize" parameter.
     *
     * @param num     number to find binary representation of
     * @param padSize requested length of binary string
     *
     * @return String containing binary representation of supplied integer
     */
    public static String toBinaryPadded(int num, int padSize) {

        String s = Integer.toBinaryString(num);

        // A string that is too long keeps its rightmost padSize bits, i.e. num modulo 2^padSize.
        // Example: num 5 ("101") with padSize 2 gives "01", and with padSize 5 gives "00101".
        if (padSize < s.length()) {
            StringBuilder sb = new StringBuilder(s);
            sb = sb.reverse();
            s = sb.substring(0, padSize);
            sb = new StringBuilder(s);
            sb = sb.reverse();
            s = sb.toString();
        } else if (padSize > s.length()) {
            StringBuilder sb = new StringBuilder(s);
            sb = sb.reverse();

            int padLength = padSize - sb.length();

            for (int i = 0; i < padLength; i++) {
                sb.append("0");
            }
            sb = sb.reverse();
            s = sb.toString();
        }

        return s;
    }
}
