/*
 * Captures the bytes of a response body that lie between a prefix pattern and a suffix pattern,
 * and stores them, decoded, in a user variable. Each pattern is a list of static byte parts, with
 * the current value of another user variable inserted between each pair of consecutive parts.
 * extractData reads that insert from user state, finds the chosen occurrence of the prefix with
 * findSubarrayOffset, moves past it, then searches for the suffix from there. findSubarrayOffset
 * treats a pattern as one sequence of 2n-1 pieces, read through getArray, isMatch and
 * isTerminatedIndex. The decoder is chosen lazily by getDecoder.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

public class DynamicDelimiterExtractor
   extends BaseExtractor
   implements DecodingExtractor
{
   
   /**
    * Static parts of the prefix; the constructor rejects an empty array, so toDisplayForm and the
    * end-of-prefix sum always have a first part.
    */
   private final byte[][] _prefix_components;
   private final byte[][] _suffix_components;
   /**
    * Name of the user variable whose current value is inserted between static parts;
    * getDependantVariable reports it as this extractor's dependency.
    */
   private final String _dynamic_name_component;
   private final String _variable_name;
   /**
    * 1-based occurrence of the prefix to anchor on; values below 1 are rejected by the
    * constructor.
    */
   private final int _match_on_index;
   private IVariableDecoder _decoder;

   @Deprecated
   private final boolean _encoding_required;

   private static final long serialVersionUID = 6826031489978971157L;
   
   public DynamicDelimiterExtractor( final byte[][] prefix_components,
                                     final byte[][] suffix_components,
                                     final String dynamic_name_component,
                                     final String variable_name,
                                     final int match_on_index,
                                     final IVariableDecoder decoder )
   {
      if( prefix_components.length == 0 )
         throw new IllegalArgumentException( "Minimum one static component required for prefix" );
      _prefix_components = prefix_components;
      if( suffix_components.length == 0 )
         throw new IllegalArgumentException( "Minimum one static component required for suffix" );
      _suffix_components = suffix_components;
      if( match_on_index <= 0 )
         throw new IllegalArgumentException( "Invalid pattern index identifier: " + match_on_index );
      _match_on_index = match_on_index;
      if( dynamic_name_component == null )
         throw new NullPointerException( "Dynamic name component required" );
      _dynamic_name_component = dynamic_name_component;
      if( variable_name == null )
         throw new NullPointerException( "Name required to store result in user state" );
      _variable_name = variable_name;
      _decoder = decoder;

      _encoding_required = URLEncoder.isUrlEncoding(decoder);
   }

   public void extractData( final HttpRequest request,
                            final HttpResponse response,
                            final UserState user_state,
                            final DataSourceAssembler assembler)
      throws ExtractorSourceNotFoundException,
             OutOfDataError
   {
      final ByteArrayBuffer content = response.getContent();
      if( content == null )
         throw new ExtractorSourceNotFoundException( "Response has no body" );
      final byte[] body = content.peekByteArray();
      final int last = content.getDataLength();
      if( body == null )
         throw new ExtractorSourceNotFoundException( "Response body has no content" );

      final byte[] dynamic_var = user_state.getVariable(_dynamic_name_component);

      int prefix_start = -1;
      // Each pass resumes one byte after the last prefix match, so overlapping occurrences count:
      // with index 2 and prefix aa in the body aaa, the matches are at 0 and then 1.
      for( int j = _match_on_index ; j > 0 ; j-- )
      {
         prefix_start = findSubarrayOffset( body, prefix_start+1, last, _prefix_components, dynamic_var );
         if( prefix_start < 0 )
            throw new ExtractorSourceNotFoundException( "Prefix anchor could not be located" );
      }

      // Moves prefix_start from the match start to the first byte after the prefix. Example: parts
      // id_ and =" with insert 7 matched at 10 give 10 + 3 + 2 + 1 = 16.
      for( int i = _prefix_components.length-1 ; i >= 0 ; i-- )
         prefix_start += _prefix_components[i].length;
      // A pattern of n static parts holds n-1 dynamic inserts, so this adds n-1 times the insert
      // length: 1 for two parts, 2 for three parts, 3 for four parts.
      prefix_start += ((_prefix_components.length - 1) * dynamic_var.length);

      // The search starts at the prefix end, so a suffix beginning right at the prefix end is
      // found and the value is empty.
      int suffix_start = findSubarrayOffset( body, prefix_start, last, _suffix_components, dynamic_var );
      if( suffix_start < 0 )
         throw new ExtractorSourceNotFoundException( "Suffix anchor could not be located" );

      
      // The value runs from the prefix end up to the suffix match, and getDecoder supplies the
      // decoder used when storing it.
      user_state.captureVariable(_variable_name, body, prefix_start, suffix_start-prefix_start, getDecoder() );
      if( _debug_show_extraction )
         Debug.log.out( "DynamicDelimiterExtractor.extractData() - extracted into variable " + _variable_name
                        + " value=" + new String(user_state.getVariable(_variable_name)) );
   }
   
   /**
    * Returns the position of the first match of the whole pattern at or after offset, searching
    * only below length, which is an end position, or a negative value when there is none. Leading
    * empty pieces are skipped, and a pattern made only of empty pieces matches at offset itself.
    */
   public static final int findSubarrayOffset( final byte[] buffer,
                                               int offset,
                                               final int length,
                                               final byte[][] pattern_parts,
                                               final byte[] dynamic_insert )
   {
      int j = 0;
      byte[] pattern_part = getArray( pattern_parts, dynamic_insert, j++ );
      // Skips zero-length leading pieces, whether an empty static part or an empty insert, so the
      // search anchors on the first piece that has bytes.
      while( pattern_part.length == 0 )
      {
         if( isTerminatedIndex(j,pattern_parts) )
            return offset;
         pattern_part = getArray( pattern_parts, dynamic_insert, j++ );
      }

      // Starts one before offset because the loop increments first; after a failed full match, the
      // next search begins one byte past the previous candidate.
      int match_index = offset - 1;
      boolean prefix_matched = false;
      do
      {
         match_index++;

         // Searches the window from match_index up to length for the first non-empty piece; a
         // negative result ends the search with no match.
         match_index = ByteArrayUtils.findSubarray( buffer, match_index, length-match_index, pattern_part );
         if( match_index < 0 )
            return match_index;
         final int next_match_index = match_index + pattern_part.length;

         //
         // Found a match, check the rest of the pattern.
         //
         prefix_matched = isMatch(buffer, next_match_index, length, pattern_parts, dynamic_insert, j);
      }
      while( !prefix_matched );
      return match_index;
   }

   /**
    * Checks that pieces j onward follow one another contiguously from next_match_index, failing as
    * soon as a piece would run past length or its bytes differ.
    */
   private static boolean isMatch(final byte[] buffer,
                                  int next_match_index,
                                  final int length,
                                  final byte[][] pattern_parts,
                                  final byte[] dynamic_insert, int j)
   {
      while( !isTerminatedIndex(j,pattern_parts) )
      {
         final byte[] pattern_part = getArray( pattern_parts, dynamic_insert, j++ );
         if( pattern_part.length > (length-next_match_index) )
            return false;
         if( !ByteArrayUtils.equalsSubarray( buffer, next_match_index, pattern_part.length, pattern_part ) )
            return false;
         next_match_index += pattern_part.length;
      }
      return true;
   }

   /**
    * For n static parts the piece indexes run from 0 to 2n-2, so j equal to 2n-1 means every piece
    * has been consumed; with two parts this is j = 3.
    */
   private static boolean isTerminatedIndex( int j,
                                             final byte[][] pattern_parts )
   {
      return j+1 == (pattern_parts.length << 1);
   }

   /**
    * Maps a piece index to its bytes: even indexes are static parts (j/2) and odd ones are the
    * insert, so parts A and B read as A, insert, B.
    */
   private static byte[] getArray( final byte[][] pattern_parts,
                                   final byte[] dynamic_insert,
                                   final int j )
   {
      final byte[] pattern_part;
      if( (j & 0x1) == 1 )
         pattern_part = dynamic_insert;
      else
         pattern_part = pattern_parts[j>>>1];
      return pattern_part;
   }

   public boolean requiresContent()
   {
      return true;
   }
   
   public String getVariableName()
   {
      return _variable_name;
   }

   public String getDependantVariable()
   {
      return _dynamic_name_component;
   }

   public int getPriority()
   {
      return PRIORITY_DEPENDENT;
   }

   /**
    * Builds the description from localised text, showing both patterns with the localised insert
    * marker in place of the dynamic value.
    */
   public CharSequence getDescription()
   {
      final String replacement_insert = TextFactory.getText("DynamicDelimiterExtractor.replacement_insert");
      return TextFactory.getText( "DynamicDelimiterExtractor.description",
                                  new Object[]{ Integer.valueOf(_match_on_index+1),
                                                toDisplayForm( _prefix_components, replacement_insert ),
                                                toDisplayForm( _suffix_components, replacement_insert ),
                                                _variable_name,
                                                replacement_insert,
                                                _dynamic_name_component } );
   }

   /**
    * Joins the parts with the marker between each pair, in the same piece order as getArray; it
    * needs at least one part, which the constructor guarantees.
    */
   private static CharSequence toDisplayForm( final byte[][] components,
                                              final String delim )
   {
      final StringBuilder buf = new StringBuilder();
      int i = 0;
      buf.append( new String( components[i++] ) );
      while( i < components.length )
      {
         buf.append( delim );
         buf.append( new String( components[i++] ) );
      }
      return buf;
   }
   
   /**
    * When no decoder is set, picks the URI query parameter decoder if _encoding_required was set
    * at construction, otherwise the null decoder, and keeps the choice for later calls; the method
    * is synchronized so concurrent callers share one choice.
    */
   public synchronized IVariableDecoder getDecoder()
   {
      if( _decoder == null )
      {
         if( _encoding_required )
            _decoder = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
         else
            _decoder = IVariableDecoder.NULL_DECODER;
      }
      return _decoder;
   }

   public Actor replaceReferences( final DataSourceReplacementContext context )
   {
      return this;
   }
}
