package com.dalvinia.trainer.playback.fields.parsers;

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
        // On a mismatch the match restarts at -1 without re-checking this byte against the first
        // terminator byte.
        if (c == _terminator[_last_match_index + 1])
        {
            _last_match_index++;
            if (_last_match_index == _terminator.length - 1)
                return true;
        }
        else
            _last_match_index = -1;

        return false;
    }
}
