/*
 * Streams one HttpMessage into caller-supplied ByteBuffers, possibly over many writeBytes calls,
 * copying the start line, then the header block, then the body. Per-segment counters and
 * completion flags record how far each segment got, so a call that fills the buffer partway
 * through a segment resumes at that offset on the next call. setMessage stores the message and
 * resets the counters through init, and writeBytes needs a message set first. isComplete becomes
 * true only once the body is finished, or straight away when there is no body.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;

/**
 * HttpAssembler that writes a single HTTP message as it is: start line, then headers, then body.
 */
public class SimpleAssembler implements HttpAssembler<HttpMessage> {
    @Override
    public void setMessage(HttpMessage request, HttpTransaction xact) {
        // The transaction is ignored; only the message is stored.
        setMessage(request);
    }

    public void setMessage(HttpMessage msg) {
        _message = msg;
        // Resetting here means each newly set message starts from the first byte of its start
        // line.
        this.init();
    }

    @Override
    public HttpMessage getMessage() {
        return _message;
    }

    @Override
    public void init() {
        _start_line_written = 0;
        _start_line_complete = false;

        _header_written = 0;
        _header_complete = false;

        _body_written = 0;
        _body_complete = false;
    }

    @Override
    public boolean isInitialized() {
        return _message != null;
    }

    @Override
    public int writeBytes(ByteBuffer dest) {
        int bytes_written = 0;
        int buf_avail = dest.remaining(), buf_need = 0;

        if (!_start_line_complete) {
            final byte[] start_line_data = _message.getStartLine().peekBytes();
            buf_need = _message.getStartLine().getLengthWithLineTerminators() - _start_line_written;
            // Only what fits is copied. With a 20-byte start line and 8 bytes remaining, 8 are
            // written now and the next call starts at offset 8.
            if (buf_need > buf_avail)
                buf_need = buf_avail;
            dest.put(start_line_data, _start_line_written, buf_need);
            bytes_written += buf_need;
            _start_line_written += buf_need;
            if (_start_line_written >= _message.getStartLine().getLengthWithLineTerminators())
                _start_line_complete = true;
            // Returning when the buffer is full prevents a later segment from being written before
            // an unfinished one.
            if ((buf_avail -= buf_need) == 0)
                return bytes_written;
        }
        final HeaderSet headers = _message.getHeaders();
        if (!_header_complete) {
            final byte[] header_data = headers.peekBytes();
            buf_need = headers.getLength() - _header_written;
            if (buf_need > buf_avail)
                buf_need = buf_avail;
            dest.put(header_data, _header_written, buf_need);
            bytes_written += buf_need;
            _header_written += buf_need;
            if (_header_written >= headers.getLength())
                _header_complete = true;
            if ((buf_avail -= buf_need) == 0)
                return bytes_written;
        }
        final MessageBody body = _message.getBody();
        // A missing body, or one with no bytes, counts as already written.
        if (body == null || body.peekBytes() == null) {
            _body_complete = true;
        }
        if (!_body_complete) {
            final byte[] content_data = body.peekBytes();
            buf_need = body.getLength() - _body_written;
            if (buf_need > buf_avail)
                buf_need = buf_avail;
            dest.put(content_data, _body_written, buf_need);
            bytes_written += buf_need;
            _body_written += buf_need;
            if (_body_written >= body.getLength())
                _body_complete = true;
            buf_avail -= buf_need;
        }

        return bytes_written;
    }

    @Override
    public int getTotalBytes() {
        return _message.getLength();
    }

    @Override
    public int getBytesWritten() {
        // This sums all three segments, so it can be compared with getTotalBytes.
        return _start_line_written + _header_written + _body_written;
    }

    @Override
    public boolean isComplete() {
        return _body_complete;
    }

    @Override
    public int countHeldMessages() {
        // SimpleAssembler holds at most 1 message, the one passed to it. It does no parsing.
        return _message == null ? 0 : 1;
    }

    @Override
    public HttpMessage captureWrittenMessage(int index) {
        if (index != 0)
            return null; // SimpleAssembler only ever holds 1 message
        return _message;
    }

    @Override
    public int captureIndexOfBaseMessage() {
        // Returns 0 when a message is held and -1 when none is.
        return this.countHeldMessages() - 1;
    }

    private HttpMessage _message;

    // write progress through the message's three segments:
    private int _start_line_written = 0;
    private boolean _start_line_complete = false;
    private int _header_written = 0;
    private boolean _header_complete = false;
    private int _body_written = 0;
    private boolean _body_complete = false;
}
