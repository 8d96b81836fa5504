package com.aldelix.io;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class BOMReader {
    private static final Set<String> UNSUPPORTED_CHARSETS
            = new ConcurrentSkipListSet<String>();

    /**
     * The set is concurrent, so when several threads hit the same missing charset it is still
     * logged only once.
     */
    private static void handleException(final UnsupportedCharsetException e) {
        // A BOM has been detected but its charset is not supported.
        // Report each such charset only once and continue processing.

        if (UNSUPPORTED_CHARSETS.add(e.getCharsetName())) {
            Debug.log.out("BOMReader.readBom - BOM detected, but charset is unsupported", e);
        }
    }

    /**
     * Reads up to 4 next bytes from the stream.
     * @param stream the stream to read from
     * @return BOM if it was found, null otherwise
     * @throws IOException
     */
    public static BOM readBom(InputStream stream) throws IOException {
        // Consumes up to 4 bytes even when no BOM is found; the caller must reset or reopen the
        // stream to get them back.
        try {
            switch (stream.read()) {
                case 0: {
                    // Possibly UTF-32BE
                    if (stream.read() == 0 && stream.read() == 0xFE && stream.read() == 0xFF) {
                        return new BOM("UTF-32BE", 4);
                    }
                }
                break;

                case 0xEF: {
                    // Possibly UTF-8
                    if (stream.read() == 0xBB && stream.read() == 0xBF) {
                        // UTF-8
                        return new BOM("UTF-8", 3);
                    }
                }
                break;

                case 0xFE:
                    // Possibly UTF-16BE
                    if (stream.read() == 0xFF) {
                        // UTF-16BE
                        return new BOM("UTF-16BE", 2);
                    }
                    break;

                case 0xFF: {
                    // UTF-16LE or UTF-32LE

                    if (stream.read() == 0xFE) {
                        // Two following zero bytes mean UTF-32LE

                        if (stream.read() == 0x00 &&
                                stream.read() == 0x00) {
                            // UTF-32LE
                            return new BOM("UTF-32LE", 4);
                        } else {
                            // UTF-16LE
                            return new BOM("UTF-16LE", 2);
                        }
                    }
                }
                break;

                // Other
            }
        } catch (UnsupportedCharsetException e) {
            // Falls through to return null, so an unsupported charset reads as no BOM.
            handleException(e);
        }

        // There was no BOM found or it was of an unknown type
        return null;
    }

    /**
     * Reads up to 4 next bytes from the buffer.
     * @param buffer this buffer
     * @return BOM if it was found, null otherwise
     */
    public static BOM readBom(ByteBuffer buffer) {
        // Fewer than 2 bytes can hold no BOM, and the position is left untouched.
        if (buffer.remaining() >= 2) {
            final int startPos = buffer.position();

            try {
                // get() returns a signed byte, which is why the cases use the negative constants
                // and (byte) casts.
                switch (buffer.get()) {
                    case 0: {
                        // Possibly UTF-32BE

                        if (buffer.remaining() >= 3 &&
                                buffer.get() == 0 &&
                                buffer.get() == BOM_HIGH &&
                                buffer.get() == BOM_LOW) {
                            return new BOM("UTF-32BE", 4);
                        }
                    }
                    break;

                    case (byte) 0xEF: {
                        // Possibly UTF-8

                        if (buffer.remaining() >= 2 &&
                                buffer.get() == (byte) 0xBB &&
                                buffer.get() == (byte) 0xBF) {
                            // UTF-8
                            return new BOM("UTF-8", 3);
                        }
                    }
                    break;

                    case BOM_HIGH:
                        // Possibly UTF-16BE
                        if (buffer.get() == BOM_LOW) {
                            // UTF-16BE
                            return new BOM("UTF-16BE", 2);
                        }
                        break;

                    case BOM_LOW: {
                        // UTF-16LE or UTF-32LE

                        if (buffer.get() == BOM_HIGH) {
                            // Two following zero bytes mean UTF-32LE

                            if (buffer.remaining() >= 2) {
                                // Two zero bytes read as one short are 0 in either byte order.
                                if (buffer.getShort() == 0x00) {
                                    // UTF-32LE
                                    return new BOM("UTF-32LE", 4);
                                } else {
                                    // Not UTF-32LE: puts the position back so that only the 2-byte
                                    // UTF-16LE BOM counts as consumed.
                                    buffer.position(startPos+2);
                                }
                            }

                            // UTF-16LE
                            return new BOM("UTF-16LE", 2);
                        }
                    }
                    break;

                    // Other
                }
            } catch (UnsupportedCharsetException e) {
                handleException(e);
            }

            // reset the position since no known BOM was found
            buffer.position(startPos);
        }

        // There was no BOM found
        return null;
    }

    public static final char BOM_CHAR = '\uFEFF';

    /**
     * Signed value of the byte, so it can be compared with ByteBuffer.get().
     */
    private static final byte BOM_HIGH = -2; // 0xFE
    private static final byte BOM_LOW = -1; // 0xFF

    public static class BOM {
        public final int _bom_size;
        private final Charset _charset;

        /**
         * Charset.forName throws UnsupportedCharsetException when the JVM lacks the charset;
         * readBom then treats the input as having no BOM.
         */
        BOM(String charsetName, int bomSize) throws UnsupportedCharsetException {
            _charset = Charset.forName(charsetName);

            if (bomSize <= 0) {
                throw new IllegalArgumentException(bomSize + " <= 0");
            }

            _bom_size = bomSize;
        }

        public Charset getCharset() {
            return _charset;
        }
    }
}
