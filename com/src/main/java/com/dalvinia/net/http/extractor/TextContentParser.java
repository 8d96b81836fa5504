package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;

public class TextContentParser {
	
	/**
	 * Searches backwards from the given index for the start of a value.  A quote
	 * starts the value right after it.  Unless whitespace is allowed, the first
	 * whitespace found ends the backwards search, and the value starts after an
	 * equal sign found from there on, or after the whitespace otherwise.
	 *
	 * @return -1 if not found
	 */
	public static int findStartOfUrl( byte[] body, int end_pos, boolean allow_whitespace_in_url ) {
		// The byte at end_pos itself is examined first. Index 0 is never examined, and reaching it
		// returns -1.
		int index = end_pos;
		while ( index > 0 ) {
			// If quote, return index of rest of url
			if ( ByteUtils.isQuote(body[index]) )
				return index+1;

			// With whitespace allowed, only a quote stops the backward search.
			if ( allow_whitespace_in_url || ByteUtils.isWhitespace(body[index])==false ) {
				index--;
				continue;
			}

			// Hit whitespace, look forwards for an equal sign
			int whitespace_index = index;
			// The forward scan stops at end_pos, so an equal sign is found only between the
			// whitespace and end_pos.
			while ( body[index]!='=' && index<end_pos ) {
				index++;
			}
			// When no equal sign is found, the value is taken to start at whitespace_index+1.
			if ( body[index]=='=' ) {
				return index+1;
			}

			// Didn't find equal sign
			return whitespace_index+1;
		}
		return -1;
	}

	
	/**
	 * Finds an appropriate end-of-URL symbol within the search range. Quotes and
	 * angle brackets end URL's, and so does whitespace unless it is allowed.
	 * @param body
	 * @param end_pos
	 * @param start_pos
	 * @param allow_whitespace_in_url
	 * @return -1 if not found
	 */
	public static int findEndOfUrl( byte[] body, int end_pos, int start_pos, boolean allow_whitespace_in_url ) {
		int index = start_pos;
		// end_pos is exclusive. Reaching it without a terminator returns -1.
		while ( index < end_pos ) {
			byte ch = body[index];
			if ( (allow_whitespace_in_url==false && ByteUtils.isWhitespace(ch)) || ByteUtils.isQuote(ch)  ) {
				return index;
			}
			else {
				char char_ch = (char) ch;
				if ( char_ch=='>' || char_ch=='<' ) {
					return index;
				}
			}
			index++;
		}
		return -1;
	}

	
	public static int findStartOfInputTag( byte[] body, int start_pos ){
		int index = start_pos;
		// Scans backwards from start_pos inclusive. A '>' seen first means start_pos lies outside
		// a tag.
		while ( index>=0 ) {
			if ( body[index] == '<' )
				return index;
			// Not allowed to cross tag boundaries
			else if ( body[index] == '>' ) {
				return -1;
			}
			index--;
		}

		return -1;
	}
	
	
	// Searches forwards, up to and including end_pos, for the end of the tag
	public static int findEndOfTagAttributes( byte[] body, int end_pos, int start_pos ) {
		int index = start_pos;

		// Unlike findEndOfUrl, end_pos here is inclusive.
		while ( index <= end_pos ) {
			if ( body[index]=='>' ) {
				return index;
			}
			// Not allowed to cross tag boundaries
			else if ( body[index]=='<' ) {
				return -1;
			}

			index++;
		}

		return -1;
	}
	
	/**
	 * Finds the tag enclosing the given position: searches backwards for its left angle
	 * bracket and forwards, before end_pos, for its right angle bracket.
	 *
	 * @return region from the left angle bracket to just after the right angle bracket,
	 *         or null if not inside a tag
	 */
	public static SearchResult enclosingTag( byte[] body, int end_pos, int start_pos ) {
		int tag_start = start_pos;
		char ch;
		do {
			// Decremented before the first read, so the byte at start_pos is not taken as the
			// tag's own '<'.
			tag_start--;
			if ( tag_start<0 ) {
				return null;
			}
			ch = (char) body[tag_start];
			if ( ch=='>' ) {
				return null;
			}
		}
		while ( ch!='<' );

		// Now search forwards
		int tag_end = start_pos;
		do {
			if ( tag_end>=end_pos ) {
				return null;
			}
			// The post-increment leaves tag_end one past '>'. For "<a>" with start_pos 1, the
			// region is 0 to 3.
			ch = (char) body[tag_end++];
			if ( ch=='<' ) {
				return null;
			}
		}
		while ( ch!='>' );

		return new SearchResult( tag_start, tag_end ); 
	}


	
	private static final byte[] END_TAG_START = "</".getBytes();

	/**
	 * Searches backwards from the start of a child tag for the start tag with the given
	 * name that encloses it, case-insensitively.  End tags with that name found on the
	 * way must be matched by start tags before the parent is found.  Whitespace is
	 * allowed between the bracket and the tag name.
	 *
	 * @param child_pos index of the left angle bracket of the child tag
	 * @return the enclosing tag, or null if not found
	 */
	public static SearchResult parentTagStart( byte[] body, int child_pos, byte[] tag_name ) {		
		if ( body[child_pos]!='<' ) {
			throw new IllegalArgumentException("Index " + child_pos + " does not start with a child tag");
		}
		// Each end tag with the name raises the count and each start tag lowers it; the parent is
		// the start tag that brings it to zero.
		int end_count   = 1;
		int index = child_pos;
		do {
			// Searches only before index-1, so the previous match is not found again.
			index = ByteArrayUtils.findLastSubarrayIgnoreCase( body, 0, index-1, tag_name );
			if ( index<0 )
				return null;
			else {
				// See what's right before match
				int name_index = index - 1;
				while ( ByteUtils.isWhitespace(body[name_index]) ) {
					name_index--;
					if ( name_index < 0 )
						return null;
				}
				// Is this an answer, or an ending tag that cancels out a starting tag?
				if ( body[name_index]=='<' )
					end_count--;
				else if ( name_index>0 && ByteArrayUtils.startsWith( body, name_index-1, END_TAG_START) ) 
					end_count++;
			}
		}
		while ( end_count > 0 );

		// child_pos bounds the forward search, so the parent's '>' must come before the child tag.
		return enclosingTag( body, child_pos, index );
	}

	public static SearchResult getAttributeValue( byte[] body, int end_pos,
			int search_index, boolean contains_whitespace ) {
		int start_pos = findStartOfUrl( body, search_index, contains_whitespace );

		if ( start_pos<0 ) {
			return null;
		}

		int near_end_pos = findEndOfUrl( body, end_pos, search_index, contains_whitespace );
		if ( near_end_pos<0 )
			return null;
		return new SearchResult( start_pos, near_end_pos );
	}

	public static SearchResult getAttributeValue( byte[] body, int end_pos,
			int search_index, int match_length, boolean contains_whitespace ) {
		int start_pos = findStartOfUrl( body, search_index, contains_whitespace );

		if ( start_pos<0 ) {
			return null;
		}

		// start_pos-1 holds a quote only when findStartOfUrl stopped at one.
		boolean double_quoted = ByteUtils.isQuote( body[start_pos-1] );

		// The end is searched for after the matched text
		int near_end_pos = findEndOfUrl( body, end_pos, search_index+match_length, double_quoted );
		if ( near_end_pos<0 ) {
			return null;
		}

		// Ended at a quote, so look for the opening quote instead
		if ( ByteUtils.isQuote(body[near_end_pos]) && double_quoted==false ) {
			double_quoted = true;
			start_pos = findStartOfUrl( body, search_index, double_quoted );
			if ( start_pos<0 )
				return null;
		}

		// Opening and closing quotes must match
		if ( double_quoted==true && body[start_pos-1]!=body[near_end_pos] ) {
			return null;
		}

		return new SearchResult( start_pos, near_end_pos );
	}
	
	
	/**
	 * Searches for an attribute within a tag and extracts its value.  The attribute
	 * name must be preceded by whitespace, and may be followed by whitespace before
	 * and after the equal sign.  A quoted value ends at the matching quote, an
	 * unquoted one at whitespace or the last position of the tag.
	 *
	 * @param input_tag region of the tag to search in
	 * @param match_value name of the attribute
	 * @return region of the value, or null if not found
	 */
	public static SearchResult getAttributeValue( byte[] body, SearchResult input_tag,
	                       byte[] match_value )  {
		int end_index   = input_tag._match_end;

		// index is incremented before the first search, so the search begins two past '<' and
		// index-1 always lies inside the tag.
		int index   = input_tag._match_start + 1;
		byte next_ch;

		// Search for the name preceded by whitespace and followed by whitespace or an equal sign
		do {
			index++;
			index = ByteArrayUtils.findSubarrayIgnoreCase( body, index, end_index-index, match_value );
			if ( index<0 ) {
				return null;
			}
			// This reads the byte just after the name to reject a longer attribute name that
			// begins with it.
			next_ch = body[index+match_value.length];
		}
		while ( ByteUtils.isWhitespace(body[index-1])==false
				|| (ByteUtils.isWhitespace(next_ch)==false && next_ch!='=') );

		// Advance past whitespace before the equal sign
		int value_index = index + match_value.length;
		while ( ByteUtils.isWhitespace(next_ch) ) {
			value_index++;
			if ( value_index>=end_index ) {
				return null;
			}
			next_ch = body[value_index];
		}
		if ( next_ch!='=' ) {
			return null;
		}

		// Advance past the equal sign and any whitespace after it
		byte value_ch;
		do {
			value_index++;
			if ( value_index>=end_index ) {
				return null;
			}
			value_ch = body[value_index];
		}
		while ( ByteUtils.isWhitespace(value_ch) );

		boolean double_quote = ByteUtils.isQuote(value_ch);
		if ( double_quote ) {
			value_index++;
		}

		int result = value_index-1;
		boolean done;
		do {
			result++;
			if ( double_quote ) {
				// Matching quote must be found inside the tag
				if ( result>=end_index ) {
					return null;
				}
				// value_index-1 is the opening quote, so only the same quote byte ends the value.
				done = body[value_index-1]==body[result];
			}
			else {
				// An unquoted value also ends at end_index-1, so a trailing '>' is excluded from
				// the region.
				done = ByteUtils.isWhitespace(body[result]) || result==end_index-1;
			}
		}
		while ( done==false );

		return new SearchResult( value_index, result );
	}
	
}
