package de.seldelia.event.util.raw.tcp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads tokens from a stream byte by byte, so that nothing after a token is taken from the stream.
 */
public class TokenizerInputStream extends FilterInputStream {

    public TokenizerInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads into buffer from offset up to and including the delimiter byte, until the end of the stream or
     * the buffer is full.
     *
     * @return the number of bytes read, 0 at the end of the stream
     */
    public int readUntil(byte[] buffer, int offset, int delimiter) throws IOException {
        int index = offset;
        int c;
        while (index < buffer.length && (c = read()) != -1) {
            buffer[index++] = (byte) c;
            if (c == delimiter) {
                break;
            }
        }
        return index - offset;
    }
}
