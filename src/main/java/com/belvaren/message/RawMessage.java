/*
 * Copies the given bytes after a fresh eight-byte header, or over it from position zero when flag
 * is true.
 */
package com.belvaren.message;

import java.nio.Buffer;

public class RawMessage extends FreeFormMessage {

    public RawMessage(byte[] buffer,boolean flag)
    {
        super(TYPE_MINUS_1);
        if(flag)
        {
            ((Buffer) this.buffer).position(0);
        }
        this.buffer.put(buffer);

    }


}
