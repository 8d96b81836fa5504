package com.dalvinia.util;

import com.aldelix.util.ByteArrayUtils;

/**
 * This class is used for searching arrays of bytes.
 * <p>
 * This class is thread safe as long as its search function called
 * with it's private member arrays is not modified in any way.
 * <p>
 * This implementation is based on the <i>Horspool Matching</i> algorithm.
 * It may be worthwhile to compare the speed of Searching using this algorithm with Boyer-Moore Matching.
 */
public class Searcher
{
	/**
	 * Constructs a new Searcher for which to search.
     * <p>
	 * @param find_me String
	 */
	public Searcher(String find_me)
	{
		this(find_me, true);
	}
    /**
	 * Constructs a new Searcher for which to search.
     * <p>
     * A Searcher will search ignoring case if <code>search_case</code> is false.
	 * @param find_me_ignoring_case A string value which to search.
	 */
	public Searcher(String find_me_ignoring_case, boolean search_case)
	{
		// getBytes uses the platform default charset, so characters outside ASCII may become
		// several bytes.
		this(find_me_ignoring_case.getBytes(), search_case, true);
	}
    /**
     * Constructor which directly accepts search keys in a byte array.
     * @param find_me_ignoring_case The search keys directly use as strings in this argument array.
     * @param case_sensitive True if you the search to evaluate characters on a sub-byte level, otherwise, false.
     */
    public Searcher(byte[] find_me_ignoring_case, boolean case_sensitive)
    {
        this (find_me_ignoring_case, case_sensitive, false);
    }
    public Searcher(byte[] find_me_ignoring_case)
    {
        this (find_me_ignoring_case, true);
    }
    /**
     * Creates a Searcher that treats the <code>find_me</code> argument as the static data members of this Searcher.
     *
     * @param find_me The search key.
     * @param ignore_case Stored as the case sensitivity flag of this Searcher; when false, the search key is folded to lowercase.
     * @param suppress_copy Copying of the <code>find_me</code> arguments data is prohibited if true.
     *  This should only be true if the <code>find_me</code> argument is not modified after being passed as an argument.
     *  Before suppressing the copying, seek out possibly frustrating bugs by forcing Searcher to self-copy.
     *  Any modification of the <code>find_me</code> argument should cause the search results to be erroneous giving a clear
     *  indication that the suppress_copy argument is inappropriate.
     */
    public Searcher(byte[] find_me, boolean ignore_case, boolean suppress_copy)
    {
        // Copying matters because the case-folding branch below rewrites the key in place.
        if (!suppress_copy)
        {
            find_me = ByteArrayUtils.copy(find_me);
        }

		// Default min up to max values.
		byte min_handled = Byte.MAX_VALUE;
		byte max_handled = Byte.MIN_VALUE;

		// Valid values returned from Character.toUpperCase() are lossless.
		final int[] jump_table = new int[256];
		for (int i=jump_table.length-1; i>=0; i--)
		{
			jump_table[i] = 0;
		}

		// The loop below starts at the second byte, so a case-insensitive key folds its first byte here.
		if (!ignore_case && find_me.length > 0)
		{
			find_me[0] = (byte)Character.toLowerCase((char)find_me[0]);
		}

		// The last character should never be considered in the jump table.
		for (int i=1; i<find_me.length; i++)
		{
            // Generate hashes for both uppercase and lowercase so that no conversion to lowercase will have to be made in the 'jump' method.
            if (!ignore_case)
            {
                char upper_c = Character.toUpperCase((char)find_me[i]);
                byte c = (byte)upper_c;
                if (c < min_handled)
                {
                    min_handled = c;
                }
                // Masking with 255 maps negative bytes to table slots 128-255.
                jump_table[c & 255] = i;
                // This should automatically generate a lowercase version.
                c = (byte)Character.toLowerCase(upper_c);
                if (max_handled < c)
                {
                    max_handled = c;
                }
                // Update the find me array so its not necessary to call Character.toLowerCase on the pattern either.
                find_me[i] = c;
                jump_table[c & 255] = i; // Should be same value as if uppercase.
            }
            else
            {
    			// Lower bounds.
    			if (find_me[i] < min_handled)
    			{
    				min_handled = find_me[i];
    			}
    			// Upper bounds.
    			if (max_handled < find_me[i])
    			{
    				max_handled = find_me[i];
    			}
    			// Offset from the end of the search key that corresponds
    			// to the value of the following character.
    			jump_table[find_me[i] & 255] = i;
            }
		}

        // Despite its name, ignore_case is the case sensitivity flag (false folded the key above),
        // so a false value here enables the case-insensitive comparison in locateNext.
        _case_sensative = ignore_case;

        // When no byte was recorded (key length 0 or 1), max stays below min and the range is 0,
        // giving an empty table.
        final int handled_range = (max_handled < min_handled ? min_handled : max_handled + 1) - min_handled;

        _jump_table = new int[handled_range];

		// The whole jump table probably doesn't need to be kept in memory, just the part that can 'jump'.
		// The range runs in signed order, as locateNext reads it, so it may wrap past the end of the table.
		for (int i=0; i<_jump_table.length; i++)
		{
			_jump_table[i] = jump_table[(min_handled + i) & 255];
		}

		// These members are final so that the search method does not need synchronization.
        _min_jump = min_handled;
		_search_key = find_me;
    }
    /**
     * Returns the offset of the first match in [start_offset, end_offset), or -1; the whole key
     * must fit before end_offset.
     */
    public int locateNext(byte[] document, int start_offset, int end_offset)
    {
		int position = start_offset;

		while (position + _search_key.length <= end_offset)
		{
			// Start at rightmost character offset.
			int search_offset = _search_key.length - 1;
			// Check to see if its a match.
			while (search_offset >= 0)
			{
				byte c = document[position + search_offset];
				// On a byte mismatch, a case-insensitive search allows a match when the document byte,
				// lowercased as the key was, equals the key byte.
				if (c != _search_key[search_offset]
                        && (_case_sensative || ((byte)Character.toLowerCase((char)c) != _search_key[search_offset])))
				{
					break;
				}
				search_offset--;
			}

			// Must match at this position if every character was compared.
			if (search_offset < 0)
			{
				return position;
			}

			// Move past the compared section of the document.
			position += _search_key.length;

			// See if there is enough room in the document for the search key.
			if (position >= end_offset)
			{
				return -1;
			}

			// Jump back according to the character following the compared section.
			byte next = document[position];
			// Signed comparison matches the signed minimum recorded in the constructor.
			if (_min_jump <= next)
			{
				final int offset = next - _min_jump & 255;
				if (offset < _jump_table.length)
				{
					// A byte not in the key has entry 0, so the next window starts just after that
					// byte.
					position -= _jump_table[offset];
				}
			}
		}
		// We have matched no where so far.
		return -1;
	}

    /** Gets the search string as a char array. */
    public String getSearchString()
    {
        return new String(_search_key);
    }

    /** Gets a copy of each byte in the search key. */
    public byte[] getSearchKey()
    {
        return ByteArrayUtils.copy(_search_key);
    }

    /** Gets the number of bytes/charaters of the search key. */
    public int getSearchKeyLength()
    {
        return _search_key.length;
    }

    public boolean isCaseSensative()
    {
        return _case_sensative;
    }

	/**
	 * This method is called only during deserialization.
	 * The jump table is reconstructed during deserialization to keep the final fields intact.
	 * @return Returns a reconstructed Searcher object that is to be deserialized.
	 */
	private Object readResolve()
	{
		// Rebuilds the transient jump table; passing suppress_copy true keeps the deserialized key
		// array.
		return new Searcher(this._search_key, this._case_sensative, true);
	}
	/** Maps a character to the index used by jump table for the number of characters to jump before the search can continue. */
	private transient final int[] _jump_table;
	/** Integer representation of the lowest valued character that is handled. */
	private transient final byte _min_jump;
	// Administrative information
	private static final long serialVersionUID = 6231271676358440725L;
	private final byte[] _search_key;
    private final boolean _case_sensative;
}
