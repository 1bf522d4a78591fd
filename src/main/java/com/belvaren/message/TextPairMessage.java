/*
 * Writes two ASCII strings after the eight-byte header, each ending in a zero byte; a null string
 * leaves only its terminator.
 */
package com.belvaren.message;

import java.nio.charset.StandardCharsets;

public class TextPairMessage extends FreeFormMessage {

    public TextPairMessage(String firstString, String secondString) {
        super(TYPE_4);
        if(firstString!=null)
        {
            buffer.put(firstString.getBytes(StandardCharsets.US_ASCII));
        }
        buffer.put((byte)0x00);
        if(secondString!=null)
        {
            buffer.put(secondString.getBytes(StandardCharsets.US_ASCII));
        }
        buffer.put((byte)0x00);
    }

}
