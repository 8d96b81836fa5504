/*
 * Detects HTTP line terminators in a byte stream fed one byte at a time, accepting CRLF, LFCR, or
 * a lone CR or LF, and flags a doubled terminator that marks a blank line. For "\r\n\r\n" the four
 * calls return false, true, false, true, and isDoubleTerminated is true after the last. A lone
 * terminator is recognised only on the byte that follows it, and isLastByteExtra then reports that
 * byte as not part of the terminator. State carries over between calls until reset.
 */
package com.dalvinia.net.http.parsing;

public class TerminationDetector {

    /**
     * Must be called before the detector is reused on a new line.
     */
    public void reset() {
        _cr_read = false;
        _lf_read = false;
        _crlf_read = false;
        _lfcr_read = false;
        _doubleTerminated = false;
        _last_byte_extra = false;
    }

    public boolean isTerminatorDetected(byte nextByte) {
        if (nextByte == '\r') {
            if (_crlf_read) {
                if (_cr_read) {
                    _last_byte_extra = true;
                    _doubleTerminated = true;
                    return true;
                } else {
                    _cr_read = true;
                    return false;
                }
            } else if (_lfcr_read) {
                _doubleTerminated = true;
                return true;
            } else if (_cr_read) {
                _doubleTerminated = true;
                return true;
            } else if (_lf_read) {
                _lfcr_read = true;
                _lf_read = false;
                return true;
            } else {
                _cr_read = true;
                return false;
            }
        } else if (nextByte == '\n') {
            if (_lfcr_read) {
                if (_lf_read) {
                    _last_byte_extra = true;
                    _doubleTerminated = true;
                    return true;
                } else {
                    _lf_read = true;
                    return false;
                }
            } else if (_crlf_read) {
                _doubleTerminated = true;
                return true;
            } else if (_lf_read) {
                _doubleTerminated = true;
                return true;
            } else if (_cr_read) {
                _crlf_read = true;
                _cr_read = false;
                return true;
            } else {
                _lf_read = true;
                return false;
            }
        }
        // A plain byte right after a complete two-byte terminator starts a new line, so the state
        // is cleared and no terminator is reported.
        if ((_crlf_read || _lfcr_read) && !_cr_read && !_lf_read) {
            reset();
        } else if (_cr_read || _lf_read) {
            // For "\n" followed by 'a', the 'a' triggers detection here and is marked as extra.
            _last_byte_extra = true;
            if (_crlf_read && (_cr_read || _lf_read)) {
                _doubleTerminated = true;
            }
            if (_lfcr_read && (_cr_read || _lf_read)) {
                _doubleTerminated = true;
            }
            return true;
        } else {
            return false;
        }
        return false;
    }

    public boolean isDoubleTerminated() {
        return _doubleTerminated;
    }

    public boolean isLastByteExtra() {
        return _last_byte_extra;
    }

    /**
     * _crlf_read and _lfcr_read record a completed two-byte pair, while _cr_read and _lf_read
     * record a single pending terminator byte.
     */
    private boolean _cr_read, _lf_read, _crlf_read, _lfcr_read, _doubleTerminated, _last_byte_extra;
}
