package com.belvaren.forms;

import android.text.TextUtils;

import com.belvaren.log.AppLogger;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a multi-line answer as a packet count followed by one packet per line with a positive
 * quantity. Large quantities may be spread over repeated packets. The definition's first non-blank
 * line is a header, and later lines form a size lookup table.
 */
public class BinarySpeciesField extends FormField {

    private static final String TAG = "BinarySpeciesField";
    private ArrayList<ArrayList<String>> rows;
    private ArrayList<String> results;
    private HashMap<String, ConditionTableField.BooleanExpression> conditions;
    private String question;
    private int bitLimit;
    private boolean overLimit;

    private int speciesBits;
    private int unitBits;
    private int quantityBits;
    private int sizeFlagBits;
    private int sizeBits;
    private boolean multiplePackets;

    /**
     * BinarySpeciesField.
     * @throws FormProcessingException Thrown when the definition is null, invalid or malformed.
     */
    public BinarySpeciesField(String definition) throws FormProcessingException {
        super(19);

        if (definition != null) {
            // Initialize the class
            rows = new ArrayList<>();
            results = new ArrayList<>();
            conditions = new HashMap<>();
            overLimit = false;

            // Parse the definition
            String line;
            BufferedReader reader = new BufferedReader(new StringReader(definition));
            // The first non-blank line is the header; every later non-blank line is a table row.
            boolean question_def = true;

            try {
                line = reader.readLine();

                while (line != null) {

                    if (line.trim().length() > 0) {
                        String[] parts = line.split(",");

                        if (question_def) {
                            // Header order is question, bitLimit, speciesBits (counted in
                            // characters), unitBits, quantityBits, sizeFlagBits, sizeBits,
                            // multiplePackets ("1" enables it).
                            if (parts.length != 8) {
                                throw new FormProcessingException("BinaryCodeField field requires two parts in definition: " +
                                        definition);
                            }
                            question = parts[0].trim();
                            AppLogger.debug(TAG, "BinarySpeciesField mQuestion " + question);
                            try {
                                this.bitLimit = Integer.parseInt(parts[1].trim());
                                this.speciesBits = Integer.parseInt(parts[2].trim());
                                this.unitBits = Integer.parseInt(parts[3].trim());
                                this.quantityBits = Integer.parseInt(parts[4].trim());
                                this.sizeFlagBits = Integer.parseInt(parts[5].trim());
                                this.sizeBits = Integer.parseInt(parts[6].trim());
                                this.multiplePackets = parts[7].trim().equals("1");
                            } catch (NumberFormatException ne) {
                                throw new FormProcessingException(ne);
                            }
                            question_def = false;
                        }
                        else {
                            // Include all the columns but the last one in the row
                            ArrayList<String> row = new ArrayList<>();

                            // A row's conditions are all columns but the last. A one-column row
                            // has no conditions, so it matches any size answer in resolveAnswer.
                            for (int i=0; i<parts.length - 1; i++)
                            {
                                String condition = parts[i].trim();
                                row.add(condition);
                                // Only text containing && or || is compiled. Keys are the
                                // condition text, so identical conditions in several rows share
                                // one entry.
                                if (isCondition(condition)) {
                                    conditions.put(condition,
                                            new ConditionTableField.BooleanExpression(condition));
                                }
                            }
                            rows.add(row);

                            // The last element of the row is the output
                            results.add(parts[parts.length-1].trim());
                        }
                    }
                    line = reader.readLine();
                }
            } catch (IOException ioe) {
                throw new FormProcessingException(ioe);
            }
        }
        else {
            throw new FormProcessingException("Null field definition for multi question field.");
        }
    }


    /**
     * Formats the absolute value of an input value, rounded, as a binary value of the given length,
     * truncating or zero padding it as required
     *
     * @param value  The value to be formatted, as a string
     * @param length The bit length of the returned value
     * @return The formatted field value
     */
    private String formatNumber(String value, int length) throws FormProcessingException {
        String binaryString = "";
        double answerInt = 0.0;
        String tempString = "";

        // A blank or non-numeric value, or a length of zero or less, gives "".
        if (value.trim().length() > 0 && length > 0) {
            try {
                answerInt = Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                AppLogger.debug(TAG, value + " is not a number");
                return binaryString;
            }
            AppLogger.debug(TAG, "BinaryNumberField answerInt: " + answerInt);

            // Dropping the leading '-' of the decimal string takes the absolute value before
            // rounding: "-2.6" becomes 3, which is 0011 at length 4.
            if (answerInt < 0) {
                String bufferString = String.valueOf(answerInt);
                tempString = new StringBuilder(bufferString).substring(1, bufferString.length());
            } else {
                tempString = String.valueOf(answerInt);
            }
            AppLogger.debug(TAG, "BinaryNumberField tempString: " + tempString);
            binaryString = toBinary((int) Math.round(Double.valueOf(tempString)), length);

        }
        return binaryString;
    }

    // Determine whether a value if numeric
    private static boolean isNumeric(String value) {
        try {
            // Double.parseDouble also accepts forms such as "1.5", "1e3" and "NaN", so this is
            // looser than an integer check.
            Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public String render(Map<String, String> params)
            throws FormProcessingException {

        StringBuilder speciesPacket = new StringBuilder();

        if (params.containsKey(question)) {
            // One or more newlines separate lines, so blank lines are skipped. An empty answer
            // still gives one empty line.
            String[] rawSpecies = params.get(question).trim().split("\\n+");

            int totalPackets = 0;
            String unitBinary;

            double maxQuantity = Math.pow(2, quantityBits) - 1;
            String maxQuantityBinary = formatNumber(String.valueOf(maxQuantity), quantityBits);

            String trimmedSpecies = "";
            String speciesTemp = "";
            String speciesBinary = "";

            int unit_pos = 1;
            int quantity_pos = 0;
            int numberOfPackets = 0;

            Integer size;


            for (int i = 0; i < rawSpecies.length; i++) {
                AppLogger.debug(TAG, "Species #" + i + ": " + rawSpecies[i]);
                String[] parts = rawSpecies[i].split(",");
                quantity_pos = 0;
                // Increase quantity position to get the quantity in the string array
                while(quantity_pos < parts.length) {
                    if (isNumeric(parts[quantity_pos])) {
                        break;
                    }
                    else {
                        quantity_pos++;
                    }
                }
                // No numeric part found, fall back to the second column
                if (quantity_pos >= parts.length) {
                    quantity_pos = 1;
                }
                unit_pos = quantity_pos+1;

                try {
                    // The unit is read before the quantity is validated. A line with fewer than
                    // three columns, or whose only number is in its last column, therefore throws
                    // FormProcessingException here instead of being skipped.
                    trimmedSpecies = parts[unit_pos].trim();
                } catch (ArrayIndexOutOfBoundsException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error while getting the unit", e);
                    throw new FormProcessingException(e);
                }
                // Check if quantity is not numeric and skip it. Invalid response
                if (!isNumeric(parts[quantity_pos].trim())) {
                    AppLogger.error(TAG, parts[quantity_pos].trim() + " is not a valid quantity");
                    continue;
                }
                // Quantity is considered
                // A decimal or exponent quantity, which isNumeric accepts, is rounded: "2.5" gives 3.
                double typedQuantity = Double.parseDouble(parts[quantity_pos].trim());
                int quantity = (int) Math.round(typedQuantity);

                // Lines with a zero or negative quantity add no packet and are not counted.
                if (quantity > 0) {
                    totalPackets++;

                    // binary species

                    if (speciesBits > 0) {
                        // The species code is the text between the last '(' and ')' before the
                        // quantity column. "Cod (COD),3,u" gives "COD".
                        // Without both brackets the code is null and no species bits are written.
                        speciesTemp = TextUtils.join(",", Arrays.copyOf(parts, quantity_pos));
                        if (speciesTemp != null && speciesTemp.contains(")") && speciesTemp.contains("(")) {
                            speciesTemp = speciesTemp.trim();
                            speciesTemp = speciesTemp.substring(speciesTemp.lastIndexOf("(") + 1, speciesTemp.lastIndexOf(")"));
                        } else {
                            speciesTemp = null;
                        }
                        speciesBinary = encodeChars(speciesTemp, speciesBits);
                    }
                    else {
                        speciesBinary = "";
                    }

                    AppLogger.debug(TAG, "binary SPECIES " + speciesBinary);

                    // binary unit
                    if (trimmedSpecies.length() > 0 && trimmedSpecies.toLowerCase().startsWith("u")) {
                        unitBinary = toBinary(0, unitBits);
                    } else {
                        unitBinary = toBinary(1, unitBits);
                    }

                    AppLogger.debug(TAG, "binary UNIT " + unitBinary);

                    // binary quantity
                    String quantityPacket = "";

                    numberOfPackets = 1;
                    if (quantityBits > 0) {
                        // A unit starting with 't' or 'T' multiplies the quantity by 1000 before
                        // encoding and splitting.
                        if (trimmedSpecies.toLowerCase().startsWith("t")) {
                            quantity = (int) Math.round(typedQuantity * 1000);
                        }
                        AppLogger.debug(TAG, "Quantity: " + quantity);
                        AppLogger.debug(TAG, "Multiple packets enabled: " + multiplePackets);

                        // With quantityBits 8 the maximum is 255. A quantity of 600 needs
                        // ceil(600/255) = 3 packets: this packet carries the remainder 90, and
                        // repeatPacket adds two packets of 255, since 90 + 510 = 600.
                        if (quantity > maxQuantity && multiplePackets) {
                            // Get number of integral packets
                            double buffer = quantity;
                            int numberOfFullPackets = (int) Math.ceil(buffer / maxQuantity);

                            // Get quantity
                            double quantityInExtraPacket = (buffer % maxQuantity);
                            if ((int) quantityInExtraPacket == 0) {
                                quantityInExtraPacket = maxQuantity;
                            }
                            numberOfPackets = numberOfFullPackets;
                            AppLogger.debug(TAG, "Quantity divided in " + numberOfPackets + " packets of " + maxQuantity + " and " + quantityInExtraPacket);
                            quantityPacket = toBinary((int) quantityInExtraPacket, quantityBits);
                        } else {
                            // Here a quantity above the maximum keeps only its low quantityBits
                            // bits: 300 in 8 bits becomes 00101100 (44).
                            quantityPacket = toBinary(quantity, quantityBits);
                        }
                    }
                    AppLogger.debug(TAG, "binary QUANTITY " + quantityPacket);

                    // binary size flag
                    String sizeFlag = "";
                    String sizeCode = ""; // default
                    // A size column exists when the line has more columns than quantity and unit;
                    // it sits at parts[quantity_pos + 2].
                    if ((quantity_pos != parts.length - 2) && (sizeBits != 0)) {
                        sizeFlag = toBinary(1, sizeFlagBits);

                        // binary size
                        sizeCode = parts[quantity_pos + 2].trim();
                        AppLogger.debug(TAG, "Size: " + sizeCode);

                        if (sizeCode.length() > 0 && sizeBits > 0) {
                            try {
                                // Resolve the size from the condition table.
                                size = Integer.valueOf(resolveAnswer(sizeCode));
                                AppLogger.debug(TAG, "Size Code " + size.toString());

                                if (size.intValue() > 0) {
                                    // The size code repeats the species bits, then encodes the
                                    // tens and units digits in sizeBits each. Size 47 with
                                    // sizeBits 4 gives the species bits, then 0100, then 0111.
                                    sizeCode = speciesBinary + formatNumber(String.valueOf(size.intValue() / 10), sizeBits) +
                                            formatNumber(String.valueOf(size.intValue() % 10), sizeBits);
                                } else {
                                    // A resolved size of zero or less, like a blank size column,
                                    // leaves the flag at 1 with no size bits.
                                    sizeCode = "";
                                }
                            } catch (NumberFormatException nfe) {
                                AppLogger.error(TAG, resolveAnswer(sizeCode) + " is not a valid size code");
                                sizeCode = "";
                                sizeFlag = toBinary(0, sizeFlagBits);
                            }
                        } else {
                            sizeCode = "";
                        }
                    }
                    else {
                        sizeFlag = toBinary(0, sizeFlagBits);
                    }
                    AppLogger.debug(TAG, "binary SIZE FLAG " + sizeFlag);
                    AppLogger.debug(TAG, "binary SIZE " + sizeCode);

                    // Each packet is laid out as species, unit, quantity, size flag, size code.
                    speciesPacket.append(speciesBinary);
                    speciesPacket.append(unitBinary);
                    speciesPacket.append(quantityPacket);
                    speciesPacket.append(sizeFlag);
                    speciesPacket.append(sizeCode);

                    AppLogger.debug(TAG, "Nb Packets: " + numberOfPackets);
                    // Check if we need to repeat packets
                    if (numberOfPackets > 1) {
                        // Each extra packet repeats this line's fields with the quantity fixed at
                        // the maximum, and is added to the count prefix.
                        StringBuilder repeatedPackets = repeatPacket(numberOfPackets, speciesBinary, unitBinary, maxQuantityBinary, sizeFlag, sizeCode);
                        speciesPacket = speciesPacket.append(repeatedPackets);
                        // Including extra packets to the number of packets. One is already added
                        totalPackets = totalPackets + numberOfPackets - 1;
                    }
                }
            }

            AppLogger.debug(TAG, "TOTAL Nb of species packets: " + totalPackets);

            // binary number of species packets
            long numberOfPacketsBinary = Long.valueOf(totalPackets);

            // Long.toBinaryString(0) is "0", so even zero packets take one bit of bitLimit.
            int numberOfPacketBits = Long.toBinaryString(totalPackets).length();
            if (numberOfPacketBits > bitLimit) {
                AppLogger.warning(TAG, "Over Limit");
                // Only the constructor clears overLimit, so once set it stays true for later
                // renders of this instance.
                overLimit = true;
            }

            String numberOfSpeciesPackets = FormProcessor.toPaddedBinary(numberOfPacketsBinary, bitLimit, true);

            // The packet count comes first, followed by all packets in answer line order.
            String finalFormold = numberOfSpeciesPackets + speciesPacket.toString();

            return finalFormold;
        }
        return "";
    }

    public int getBitLimit() {
        return bitLimit;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    /**
     * Text without && or || is compared literally in resolveAnswer.
     */
    private boolean isCondition(String value) {
        return value.contains("&&") || value.contains("||");
    }


    /**
     * Appends numberOfPackets - 1 copies, because render has already written the first packet.
     */
    private StringBuilder repeatPacket(int numberOfPackets, String binaryKey, String unitBinary, String maxQuantityBinary, String sizeFlag, String sizeCode) {
        //(a*b) - Repeat a "(b-1)" times
        StringBuilder repeatedPackets = new StringBuilder();
        AppLogger.debug(TAG, "Concatenate "  + (numberOfPackets - 1) + " times " + binaryKey + unitBinary + maxQuantityBinary + sizeFlag + sizeCode );
        for (int i = 0; i < numberOfPackets - 1; i++) {
            repeatedPackets = repeatedPackets.append(binaryKey);
            repeatedPackets = repeatedPackets.append(unitBinary);
            repeatedPackets = repeatedPackets.append(maxQuantityBinary);
            repeatedPackets = repeatedPackets.append(sizeFlag);
            repeatedPackets = repeatedPackets.append(sizeCode);
        }
        return repeatedPackets;
    }

    /**
     * Takes an integer value and returns its binary representation as a string of 1s and 0s,
     * truncated (right justified) or zero padded to the given length.
     *
     * @param value The value to be converted to binary.
     * @param length The desired length of the returned string. An empty string is returned if it is not positive.
     * @return The binary representation of value as a string of 1s and 0s.
     */
    private String toBinary(int value, int length) {
        String binary = "";
        if (length > 0) {
            // The int is widened to long, so a negative value gives 64 two's complement bits, cut
            // to the low length bits. 5 at length 4 is 0101, and 19 (10011) at length 4 is 0011.
            binary = Long.toBinaryString(value);
            AppLogger.debug(TAG, value + " to binary: " + binary);

            if (length < binary.length()) {
                // right-justified trim
                binary = new StringBuilder(binary).reverse().substring(0, length);
                binary = new StringBuffer(binary).reverse().toString();
            } else if (length > binary.length()) {
                String binByReverse = new StringBuilder(binary).reverse().toString();
                int lengthBinByReverse = binByReverse.length();
                int lengthWithZeropad = length - lengthBinByReverse;
                for (int i = 0; i < lengthWithZeropad; i++) {
                    binByReverse = new StringBuilder(binByReverse).append("0").toString();
                }
                binary = new StringBuffer(binByReverse).reverse().toString();
            }
            AppLogger.debug(TAG, "After trim, " + value + " to binary: " + binary);
        }
        return String.valueOf(binary);
    }

    /**
     * Function :    encodeChars
     * Description : Takes the letter e.g A, B, C.. and returns the binary representation
     * of its position in the alphabet as 5 bits, e.g. A gives the binary representation of '0'
     *
     * @param input The value to be converted to binary.
     * @param length The number of characters to encode; missing characters are encoded as a space.
     * @return The binary representation of value as a string of 1s and 0s.
     */
    private String encodeChars(String input, final int length) {
        // Here length counts characters, 5 bits each. A null or blank input gives "" instead of
        // length space codes.
        String finalOutput = "";
        String binaryChar = "";

        if (input != null) {
            if (input.trim().length() > 0) {

                AppLogger.debug(TAG, "Input: " + input);
                for (int i = 0; i < length; i++) {

                    if (i < input.length()) {
                        // Set value
                        binaryChar = Integer.toBinaryString(Character.toUpperCase(input.charAt(i)) - 'A');
                    } else {
                        // Pad with the space code
                        AppLogger.debug(TAG, "Append space 11010");
                        binaryChar = "11010";
                    }

                    if (5 < binaryChar.length()) {

                        // right-justified trim
                        binaryChar = new StringBuilder(binaryChar).reverse().substring(0, 5);
                        binaryChar = new StringBuffer(binaryChar).reverse().toString();

                    } else if (5 > binaryChar.length()) {
                        String binByReverse = new StringBuilder(binaryChar).reverse().toString();
                        int lengthBinByReverse = binByReverse.length();
                        int lengthWithZeropad = 5 - lengthBinByReverse;

                        for (int j = 0; j < lengthWithZeropad; j++) {
                            binByReverse = new StringBuilder(binByReverse).append("0").toString();
                        }
                        binaryChar = new StringBuffer(binByReverse).reverse().toString();
                    }

                    AppLogger.debug(TAG, "Char code " + binaryChar);
                    finalOutput = finalOutput + binaryChar;
                }
                return finalOutput;
            }
        }
        return finalOutput;
    }

    /**
     * Resolve an answer against the condition table.
     * @param sizeAnswer Answer to check against the condition table.
     * @return The matching output for the size answer.
     */
    public String resolveAnswer(String sizeAnswer) throws FormProcessingException {
        // Rows are tried in definition order, and the first row whose conditions all match gives
        // the output. If no row matches, the result is "".
        String output = "";
        String[] tableAnswers;

        // Step through each row of the table
        for (int i = 0; i < rows.size(); i++)
        {
            ArrayList<String> row = rows.get(i);

            // Get all of the conditions from the row and check them
            int matchCount = 0;

            for (int j=0; j<row.size(); j++) {
                String condition = row.get(j);

                // A wildcard condition will always be true
                if (!condition.equals("*")) {
                    if (isCondition(condition)) {
                        // A compound condition sees the answer as the only element of the answer
                        // array.
                        tableAnswers = new String[1];
                        tableAnswers[0] = sizeAnswer;

                        AppLogger.debug("FP", "Testing: " + sizeAnswer + " against " + condition);
                        if (conditions.get(condition).matches(tableAnswers)) {
                            AppLogger.debug("FP", "Result: true");
                            matchCount++;
                        } else {
                            AppLogger.debug("FP", "Result: false");
                        }
                    } else if (condition.equals(sizeAnswer) || (condition.contains("*") && sizeAnswer.contains(condition.replace("*","")))) {
                        matchCount++;
                    } else {
                        // A failed plain condition ends the row early. A failed compound one does
                        // not, but the row can then no longer reach the full match count.
                        break;
                    }
                }
                else {
                    // Default to a match
                    matchCount++;
                }
            }

            // We have a match
            if (matchCount == row.size()) {
                output = results.get(i);
                break;
            }
        }
        return output;
    }

}
