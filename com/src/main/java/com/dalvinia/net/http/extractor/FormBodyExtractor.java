/*
 * Finds one form in the response body by its 0-based position, gathers its enabled, named input
 * and select controls in document order, and stores them in a user variable as one name=value list
 * joined by '&'. extractData locates the form, then merges the two control kinds through a map
 * ordered by region position. extractResult passes each control to extractFromSelect or
 * extractFromInputTag, which write into one shared buffer through captureRegion and
 * ATTRIBUTE_DECODER. Missing content, a missing form, an unknown input type or an option whose
 * value cannot be found raises ExtractorSourceNotFoundException.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.RegionComparator;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.HtmlConstants;
import com.dalvinia.util.parsing.html.InputType;

import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Extracts a whole form.  The submittable fields of the form are written
 * into a single user variable as name=value pairs joined by '&amp;'.
 */
public class FormBodyExtractor
   extends BaseExtractor
{
   /**
    * Control kinds whose values are collected; extractResult throws for any other kind, so an
    * entry added here needs a matching branch there.
    */
   private static final ElementType[] RECOGNIZED_INPUT_ELEMENTS = {
      ElementType.INPUT,
      ElementType.SELECT
   };
   /**
    * Decoder applied to every name and value region copied into the result.
    */
   private static final IVariableDecoder ATTRIBUTE_DECODER
      = EntityDecoder.suggestDecoder(URLEncoder.FORM_URL_ENCODER);

   private final String _user_var_name;
   /**
    * 0-based form position, where 0 is the first form; the constructor rejects negative values.
    */
   private final int _form_index;
   
   public FormBodyExtractor( final String user_var_name,
                             final int index )
   {
      if( user_var_name == null )
         throw new NullPointerException();
      _user_var_name = user_var_name;

      if( index < 0 )
         throw new IndexOutOfBoundsException( Integer.toString(index) );
      _form_index = index;
   }

   public void extractData( final HttpRequest request,
                            final HttpResponse response,
                            final UserState user_state,
                            final DataSourceAssembler assembler )
      throws ExtractorSourceNotFoundException
   {
      final ByteArrayBuffer content = response.getContent();
      Element form = null;
      int search_start = 0;
      // Each pass searches from the end of the previously found form, so the pass at the
      // index finds the requested form.
      for( int i = 0 ; i <= _form_index ; i++ )
      {
         // A missing body surfaces here as NullPointerException and is rethrown as the checked
         // exception, with the original kept as its cause.
         try
         {
            form = ElementType.FORM.find( content.peekByteArray(), search_start, content.getDataLength() );
         }
         catch( NullPointerException e )
         {
            ExtractorSourceNotFoundException new_exception = new ExtractorSourceNotFoundException( "No content" );
            new_exception.initCause(e);
            throw new_exception;
         }
         if( form == null )
            throw new ExtractorSourceNotFoundException( "No <form> number " + (i+1) );
         // Example: with index 1, the first pass finds form one, and the second pass, starting at
         // its end, finds form two.
         search_start = form._start + form.length();
      }

      // Holds at most one pending element per control kind, ordered by position, so taking the
      // first key and refilling with the next child of that kind yields every control in document
      // order, for example input, select, input.
      final SortedMap<Element,ElementType> pending = new TreeMap<Element,ElementType>(RegionComparator.INSTANCE);
      for( ElementType type : RECOGNIZED_INPUT_ELEMENTS )
      {
         final Element next_element = form.getNextChild( null, type );
         if( next_element == null )
            continue;
         pending.put( next_element, type );
      }

      final ByteArrayBuffer vars = new ByteArrayBuffer(256);
      while( !pending.isEmpty() )
      {
         final Element element = pending.firstKey();
         final ElementType element_type = pending.remove(element);
         final boolean extracted_var = extractResult( element, element_type, vars );
         final Element next_element = form.getNextChild( element, element_type );
         if( next_element != null )
            pending.put( next_element, element_type );
         // A separator follows a control only if it wrote a pair and more controls remain; skipped
         // controls add nothing.
         if( extracted_var && !pending.isEmpty() )
            vars.addByte( (byte)'&' );
      }

      final byte[] value;
      // When no pairs were written, the shared empty array is stored; otherwise the buffer is
      // compacted before its array is taken as the value.
      if( vars.getDataLength() == 0 )
         value = ByteArrayUtils.EMPTY_DATA;
      else
      {
         vars.compact();
         value = vars.peekByteArray();
      }
         
      user_state.setVariable( _user_var_name,
                              value );
   }
   
   public String getVariableName()
   {
      return _user_var_name;
   }

   public CharSequence getDescription()
   {
      return "Whole Body Extractor";
   }

   /**
    * hasAttributeSet returns a Boolean that may be null, and only TRUE counts as disabled.
    */
   private static boolean isElementDisabled( final Element element )
   {
      final Boolean disabled = element.hasAttributeSet(HtmlConstants.CONTROL_ATTRIBUTE_DISABLED);
      return Boolean.TRUE.equals(disabled);
   }

   /**
    * Returns whether a pair was written; disabled or nameless controls write nothing and return
    * false, so no separator is added for them.
    */
   private static boolean extractResult( final Element element,
                                         final ElementType element_type,
                                         final ByteArrayBuffer vars )
      throws ExtractorSourceNotFoundException
   {
      if( isElementDisabled(element) )
         return false;
      final Region name = element.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_NAME);
      if( name == null )
         return false;
      final boolean extracted;
      if( element_type == ElementType.SELECT )
         extracted = extractFromSelect( name, element, vars );
      else if( element_type == ElementType.INPUT )
         extracted = extractFromInputTag( name, element, vars );
      else
         throw new UnsupportedOperationException( "Unrecognized type " + element_type );

      return extracted;
   }

   /**
    * Without the multiple attribute, only the first enabled selected option is written; with it,
    * every enabled selected option is written, joined by '&'. Example: a single select with
    * options a and b, where b is selected, gives name=b.
    */
   private static boolean extractFromSelect( final Region name,
                                             final Element element,
                                             final ByteArrayBuffer vars )
      throws ExtractorSourceNotFoundException
   {
      final boolean single = !Boolean.TRUE.equals(element.hasAttributeSet( HtmlConstants.SELECT_ATTRIBUTE_MULTIPLE ));
      boolean emitted = false;
      Element option = null;
      Element first = null;
      while( (option = element.getNextChild( option, ElementType.OPTION )) != null )
      {
         if( isElementDisabled(option) )
            continue;
         final Boolean selected = option.hasAttributeSet(HtmlConstants.OPTION_ATTRIBUTE_SELECTED);
         if( Boolean.TRUE.equals(selected) )
         {
            if( emitted )
               vars.addByte((byte)'&');
            extractNameValuePair( name, getValue(option), vars );
            if( single )
               return true;
            emitted = true;
         }

         // Remembers the first enabled option whose selected check returned null; it is used only
         // when no option was selected.
         if( single && (first == null) && (selected == null) )
            first = option;
      }
      // A single-choice select with nothing selected submits its first option
      if( first != null )
      {
         // Holds because first is set only for single selects, and those return as soon as a
         // selected option is written.
         assert !emitted;
         extractNameValuePair( name, getValue(first), vars );
         emitted = true;
      }
      return emitted;
   }

   /**
    * Radio and checkbox controls count only when checked, text, hidden and password always count,
    * button kinds never count, and any other type raises. A control with no value attribute writes
    * name= with nothing after it.
    */
   private static boolean extractFromInputTag( final Region name,
                                               final Element element,
                                               final ByteArrayBuffer vars )
      throws ExtractorSourceNotFoundException
   {
      final InputType input_type;
      try
      {
         input_type = InputType.getType( element );
      }
      catch( NoSuchElementException e )
      {
         throw new ExtractorSourceNotFoundException( "Unrecognized input type: " + e.getMessage() );
      }
      switch( input_type )
      {
      case RADIO:
      case CHECKBOX:
         if( !Boolean.TRUE.equals(element.hasAttributeSet(HtmlConstants.INPUT_ATTRIBUTE_CHECKED)) )
            return false;
         break;
      case PASSWORD:
      case HIDDEN:
      case TEXT:
         break;
      case BUTTON:
      case RESET:
      case IMAGE:
      case SUBMIT:
         return false; // Buttons contribute no value to the extracted form.
      default:
         throw new ExtractorSourceNotFoundException( "Unsupported input type: " + input_type );
      }

      captureRegion( name, vars );
      vars.addByte((byte)'=');
      final Region value = element.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
      if( value != null )
         captureRegion( value, vars );

      return true;
   }

   /**
    * Uses the value attribute and falls back to the element's content, such as option text,
    * raising when the element has neither.
    */
   private static Region getValue( final Element element )
      throws ExtractorSourceNotFoundException
   {
      Region value = element.getAttributeValue(HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
      if( value == null )
      {
         if( element instanceof ContentElement )
            value = ((ContentElement)element).getContent();
         else
            throw new ExtractorSourceNotFoundException( element.getName() + " with no value" );
      }
      return value;
   }
         
   private static void extractNameValuePair( final Region name,
                                             final Region value,
                                             final ByteArrayBuffer vars )
   {
      captureRegion( name, vars );
      vars.addByte((byte)'=');
      captureRegion( value, vars );
   }

   /**
    * Copies the region's bytes through ATTRIBUTE_DECODER into the buffer.
    */
   private static void captureRegion( final Region name,
                                      final ByteArrayBuffer vars )
   {
      vars.addBytes(ATTRIBUTE_DECODER.capture( name._content, name._start, name.length() ));
   }

   public boolean requiresContent()
   {
      return true;
   }

   public Actor replaceReferences( final DataSourceReplacementContext context )
   {
      return this;
   }
}
