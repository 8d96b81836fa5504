package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a raw deflate body into the content buffer, while counting the compressed bytes
 * consumed separately from the decompressed length.
 */
public class ZlibContentParser extends ContentSavingParser {
    @Override
    public void reset() {
        super.reset();
        if (_inflater != null)
            _inflater.reset();
        _raw_content_len = 0;
    }

    @Override
    public int getRawContentLength() {
        return _raw_content_len;
    }

    @Override
    public void suggestRawContentSize(int raw_size) {
        // The hint is scaled to the expected decompressed size: 1000 raw bytes at the default
        // ratio of 2 suggest 2000.
        final int estimated_decomp_size = Math.round(
                (float) raw_size * this.estimateCompressionRatio());
        super.suggestRawContentSize(estimated_decomp_size);
    }

    private void prepParse() {
        super.prepParse(0);
        if (_inflater == null)
            _inflater = new Inflater(true); // nowrap: raw deflate data without a zlib header
    }

    /**
     * The observed ratio is used only after 100 output bytes, and it is floored at 1 so estimates
     * never shrink below the input size. Until then the ratio is 2.
     */
    private float estimateCompressionRatio() {
        if (_inflater != null) {
            int uncompSize = _inflater.getTotalOut();
            if (uncompSize >= 100)
                return Math.max((float) uncompSize / (float) _inflater.getTotalIn(), 1.f);
        }
        return 2.f;
    }

	protected void parseDataContent(ByteBuffer data) throws ParsingException {
        this.decompress(data);
        // Input still left after the stream finished is rejected.
        if (_inflater.finished() && data.hasRemaining())
            throw new ParsingException("Unexpected end of compressed data in body");
    }
    /**
	 * Overrides parseData() so that raw data length can be accumulated.
	 */
    @Override
    public void parseData(ByteBuffer data) throws ParsingException {
        final int posBefore = data.position();
        try {
            this.parseDataContent(data);
        } finally {
            // This runs in finally so that bytes consumed before a failure still count toward the
            // raw length.
            _raw_content_len += data.position() - posBefore;
        }
    }

    protected void decompress(ByteBuffer data) throws ParsingException {
        prepParse();
        while (data.hasRemaining()) {
            byte[] compSrc;
            int offset, length;
            if (data.hasArray()) {
                compSrc = data.array();
                offset = data.arrayOffset() + data.position();
                length = data.remaining();
                // A heap buffer is handed to the inflater whole and marked fully read. Bytes the
                // inflater leaves unused are given back at the rewind below.
                data.position(data.limit());
            } else {
                // data is a direct buffer. We have to transfer compressed data from it to an array, then
                // decompress from that array, because Inflater's input buffer can't be direct memory.
                final int BUFF_LEN = 1536; // reuse a rotating transfer array to avoid consuming memory
                if (_direct_buffer_transfer == null)
                    _direct_buffer_transfer = new byte[BUFF_LEN];
                compSrc = _direct_buffer_transfer;
                offset = 0;
                // A direct buffer is copied in chunks of at most 1536 bytes per pass.
                length = Math.min(compSrc.length, data.remaining());
                data.get(compSrc, offset, length);
            }
            _inflater.setInput(compSrc, offset, length);
            byte[] currentBuffer;
            int availableAtOffset;
            int bytes_decompressed;
            do {
                // decompress data into _content_buffer until the inflater
                // cannot decompress any more with the data it has
                if (_content_buffer.isFull())
                    _content_buffer.ensureAvailableRoom(
                            Math.round((float) _inflater.getRemaining() * this.estimateCompressionRatio()) + 1);

                // Growing only when full keeps availableAtOffset above zero. The +1 guarantees
                // room even when no input remains; for example, 300 remaining bytes at ratio 2
                // reserve 601.
                currentBuffer = _content_buffer.peekByteArray();
                offset = _content_buffer.getDataLength();
                availableAtOffset = currentBuffer.length - offset;
                try {
                    bytes_decompressed = _inflater.inflate(currentBuffer, offset, availableAtOffset);
                } catch (DataFormatException dataFormatException) {
                    ParsingException pe = new ParsingException(dataFormatException.getMessage());
                    // The DataFormatException is kept as the cause.
                    pe.initCause(dataFormatException);
                    throw pe; // wrap and re-throw as ParsingException to conform to usual error handling in class
                }
                _content_buffer.wrap(currentBuffer, offset + bytes_decompressed);
            } while (bytes_decompressed > 0);

            // if the compressed data is finished, unread any potential
            // trailing bytes left over in the input buffer and exit
            if (_inflater.finished()) {
                // Unconsumed input bytes were all taken from data in this pass, so rewinding by
                // getRemaining() leaves any trailing bytes for the caller.
                data.position(data.position() - _inflater.getRemaining());
                break;
            }
        }
    }

    protected int _raw_content_len = 0;
    protected Inflater _inflater = null;
    private byte[] _direct_buffer_transfer = null;
}
