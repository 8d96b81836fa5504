package com.dalvinia.trainer.playback.fields.parsers;

import java.util.Arrays;

/**
 * Matches a byte terminator incrementally, one byte at a time; state carries across calls, so one
 * detector serves one stream.
 */
public class ConfigurableTerminationDetector
{
    private byte[] _terminator;
    private int _last_match_index;

    public ConfigurableTerminationDetector(byte[] terminator)
    {
        _terminator = terminator;
        _last_match_index = -1;
    }

    public boolean isTerminated(byte c)
    {
        // On a mismatch the match falls back to the longest start of the terminator that the bytes
        // read end with, this byte included, so "---abc" still ends on the terminator "--abc".
        if (c == _terminator[_last_match_index + 1])
        {
            _last_match_index++;
            if (_last_match_index == _terminator.length - 1)
                return true;
        }
        else
        {
            int n = _last_match_index + 1;
            while (n > 0 && !(c == _terminator[n - 1]
                    && Arrays.equals(_terminator, 0, n - 1, _terminator, _last_match_index + 2 - n, _last_match_index + 1)))
                n--;
            _last_match_index = n - 1;
        }

        return false;
    }
}
