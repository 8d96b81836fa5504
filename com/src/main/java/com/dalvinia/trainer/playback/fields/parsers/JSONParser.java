/*
 * Recognizes JSON-looking field values and splits them into a tree of fields through a
 * recursive-descent walk over a RecursiveFieldFactory cursor. shouldParse accepts two kinds of
 * field, each behind its own system property: header-tagged fields whose Content-Type matches the
 * JSON pattern, and form fields whose text starts with '[' or '{' followed by a double quote.
 * parse hands every top-level value to parseRoot, which picks the list, object, quoted-string or
 * bare-token routine from the current byte. Those routines call parseRoot again for nested values,
 * and each opens a factory node and closes it in a finally block.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.RecursiveFieldFactory;

import java.nio.ByteBuffer;

public class JSONParser implements BinaryParser
{
	private JSONParser() {}
	
	public String getName()
	{
		return TextFactory.getText("Parser.JSON.name");
	}
	
	public FieldFacadeRelativeUID getIdentity()
	{
	    return new FieldFacadeRelativeUID("JSON");
	}
	
	public boolean isHeaderTaggedJSON(BaseBinaryFieldFacade field)
	{	
		//Determine whether we should even be trying to do json
		if (!SystemProperties.getInstance().getShouldParseJSON())
			return false;
		
		if (!(field instanceof HeaderTaggedFieldFacade))
			return false;
		
		HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
		if (headers == null)
			return false;
		
		HeaderValueAttributesMap content_type
		    = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (content_type == null)
		    return false;
		
        // matches() must cover the whole base value, so the pattern alone decides which media
        // types count as JSON.
        return HttpConstants.CONTENT_TYPES_JSON.matcher(
                content_type.getBaseValue()).matches();
	}

	public boolean shouldParse(BaseBinaryFieldFacade field)
	{	
	    if (isHeaderTaggedJSON(field))
	    	return true;	    
	    else
	        return looksLikeItMightBeJSON(field);
	}

    public boolean looksLikeItMightBeJSON(BaseBinaryFieldFacade field)
    {
		if (!SystemProperties.getInstance().getShouldParseJSONInFormFields())
			return false;

	    //Or if this is a form field, see if it _looks_ like json
	    //this heuristic is just looking for a '[' or '{' followed by white space followed by encoded string
	    if (field.isType(FieldType.FormField) ||
	           (field.getParent() != null && field.getParent().isType(FieldType.FormField)))
	    {
	    	ByteBuffer value = field.getField().getValue();
	    	// Skips leading whitespace up to the first '[' or '{'. Any other byte seen first
	    	// rejects the value, and an empty or all-whitespace value falls through to the final
	    	// return false.
	    	while (value.remaining() > 0)
	    	{
	    		byte token = value.get();
	    		if (token == BEGIN_LIST || token == BEGIN_OBJECT)
	    			break;
	    		else if (WHITESPACE.indexOf(token) < 0)
	    			return false;
	    	}
	    	
	    	// The next non-whitespace byte must be a double quote, the first character of QUOTES:
	    	// {"a":1} passes, while [1,2] and {} are rejected.
	    	while (value.remaining() > 0)
	    	{
	    		byte token = value.get();
	    		if (token == QUOTES.charAt(0))
	    			return true;
	    		else if (WHITESPACE.indexOf(token) < 0)
	    			return false;
	    	}
	    }
	    
	    return false;
    }
	
	public ParsedBinaryFieldData parse(BinaryValueFieldData fields) throws ParsingException
	{
		RecursiveFieldFactory fac = new RecursiveFieldFactory(fields.getValue(), FieldType.JSON);
		// More than one top-level value is accepted, so "[1] [2]" yields two root fields, and
		// trailing whitespace simply ends the loop.
		while (fac.hasRemaining())
		{
			eatCharacters(WHITESPACE, fac);
			parseRoot(fac);
		}
		
		return fac.result();
	}
	
	private void parseRoot(RecursiveFieldFactory fac) throws ParsingException
	{
		parseRoot(fac, null);
	}

	private void parseRoot(RecursiveFieldFactory fac, FieldType annotation) throws ParsingException
	{
		if (!fac.hasRemaining())
			return;
		else if (fac.value() == BEGIN_LIST)
			parseList(fac, annotation);
		else if (fac.value() == BEGIN_OBJECT)
			parseObject(fac, annotation);
		else if (QUOTES.indexOf(fac.value()) >= 0)
			parseQuotedString(fac, annotation);
		else
			parseUnquotedToken(fac, annotation);
	}

	private void eatCharacters(String chars, RecursiveFieldFactory fac)
	{
		while ((chars.indexOf(fac.value()) >= 0) && fac.hasRemaining())
			fac.advance();
	}
	
    private void parseList(RecursiveFieldFactory fac, FieldType annotation) throws ParsingException
    {
    	if (fac.value() != BEGIN_LIST)
    		Debug.log.out("JSONParser: began parsing a list, but not on a list begin token");

    	try
        {
	        fac.beginList(true, ", ");
	        fac.annotate(annotation);
	        fac.advance();
	        
	        // Commas are skipped like whitespace, so "[1,,2]" yields two elements and no empty
	        // ones.
	        eatCharacters(WHITESPACE+LIST_DELIMITER, fac);
	        // Truncated input ends this loop once the input runs out.
	        while (fac.hasRemaining() && fac.value() != END_LIST)
	        {
                parseRoot(fac);
                eatCharacters(WHITESPACE+LIST_DELIMITER, fac);
	        }
        }
        finally
        {
        	fac.endVerifyingProgress(true);
        	// Steps over the closing ']' when there is one; at the end of truncated input there is
        	// nothing to skip.
        	if (fac.hasRemaining())
	        	fac.advance();
        }
    }
    
    private void parseObject(RecursiveFieldFactory fac, FieldType annotation) throws ParsingException
    {
    	if (fac.value() != BEGIN_OBJECT)
    		Debug.log.out("JSONParser: began parsing an object, but not on a object begin token");
    	
    	try
    	{
	        fac.beginList(true, ", ");
	        fac.annotate(annotation);
	        fac.advance();
	        
	        eatCharacters(WHITESPACE+LIST_DELIMITER, fac);
	        while (fac.value() != END_OBJECT)
	        {
	        	try
	        	{
	        	    // Each member becomes a name/value pair node. For {"a": 1} the name "a" is
	        	    // parsed with the Name annotation, the space and ':' are skipped, and 1 is
	        	    // parsed as a bare token with the Value annotation.
	        	    fac.beginNameValuePair(true);
	        	    
		        	eatCharacters(WHITESPACE, fac);
		            parseRoot(fac, FieldType.Name);
		            eatCharacters(WHITESPACE+NAME_VALUE_DELIMITER, fac);
		            parseRoot(fac, FieldType.Value);
	        	}
	        	finally
	        	{
	        		fac.endVerifyingProgress(false);
	        	}
	            
                eatCharacters(WHITESPACE+LIST_DELIMITER, fac);
	        }
	        
        }
        finally
        {
        	fac.endVerifyingProgress(true);
        	if (fac.hasRemaining())
	        	fac.advance();
        }
    }
    
    private void parseUnquotedToken(RecursiveFieldFactory fac, FieldType annotation) throws ParsingException
    {
    	try
    	{
    		fac.begin(true);
    		fac.annotate(annotation);
	        // Bare tokens such as numbers, true or null run until a delimiter, whitespace or
	        // quote; for "12," the token is "12" and the comma is left for the caller.
	        while ((SPECIAL.indexOf(fac.value()) < 0) && fac.hasRemaining())
	            fac.advance();	        
    	}
    	finally
    	{
    		fac.endVerifyingProgress(false);
    	}
    }
    
    private void parseQuotedString(RecursiveFieldFactory fac, FieldType annotation) throws ParsingException
    {
    	byte quote_char = fac.value();
    	if (QUOTES.indexOf(quote_char) < 0)
    		Debug.log.out("JSONParser: began parsing a quoted string, but not on a quotation mark");
    	
        try
        {
            fac.begin(false, JavascriptEncodingTransform.ENCODE);
            fac.annotate(annotation);
            fac.advance();
            
            // is_escaped is true only right after an unpaired backslash: in a\"b the quote after
            // the backslash is kept, while in a\\" the second backslash clears the flag and the
            // quote ends the string.
            boolean is_escaped = false;
            while (fac.hasRemaining())
            {
                // Only the same quote character that opened the string closes it, so 'say "hi"'
                // stays one string.
                if (!is_escaped && (fac.value() == quote_char))
                    break;

                is_escaped = !is_escaped && (fac.value() == ESCAPE);
                fac.advance();
            }
        }
        finally
        {
            fac.end(false);
        	// Skips the closing quote; an unterminated string simply ends at the end of input.
        	if (fac.hasRemaining())
	        	fac.advance();
        }
    }

    public ParserConfiguration getConfiguration()
    {
        return null;
    }
	
	private final char BEGIN_LIST = '[';
	private final char END_LIST = ']';
	private final char BEGIN_OBJECT = '{';
	private final char END_OBJECT = '}';
	private final char LIST_DELIMITER = ',';
	private final char NAME_VALUE_DELIMITER = ':';
	private final char ESCAPE = '\\';
	
	/**
	 * SPECIAL is the union of the structural characters, whitespace and both quotes, and any of
	 * these ends a bare token.
	 */
	private final String WHITESPACE = " \t\r\n\f";
	private final String QUOTES = "\"'";
	private final String SPECIAL = "[]{},: \t\r\n\f\"'";
	
	public static JSONParser INSTANCE = new JSONParser();
}
