package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLDecoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.ContentUrlParameterExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The QueryFieldValueDetector is able to associate query parameter NAME-VALUE pair values with their originating data element.
 * This detector attempts to locate matches in redirects and in previously returned links (HREF-style links) of the previous response.
 */
public class QueryFieldValueDetector implements FieldAssignmentDetector
{
    /**
     * Decoder order sets the order in which each content match is tried: HTML entities (when
     * available), identity, then JavaScript.
     */
    public QueryFieldValueDetector()
    {
        // Check if there is an Entity Decoder so we guard against its NOT existence
        EntityDecoder html_decoder = EntityDecoder.getHTMLEntityDecoder();
        if(html_decoder != null)
            _decoder_sequence.add(html_decoder);  
        // We always keep the identity decoder
        _decoder_sequence.add(IVariableDecoder.NULL_DECODER);
        // A javascript decoder so we can assign in javascript HREF-style links
        _decoder_sequence.add(JavascriptDecoder.JAVASCRIPT_ONLY_DECODER);
    }
    
    /**
     * Will find any query parameters of the redirect location that match this one.
     * @param target
     * @param source
     * @param assignments
     */
    private static void findRedirectAssignment(FieldSource target, AssignmentSource source,
            AssignmentCollector assignments) throws MalformedURLException
    {
        // Adds an assignment for each Location query parameter whose decoded name and value equal
        // the target pair; does nothing without a Location header.
        HeaderSet headers = source.getTransaction().getResponse().getHeaders();
        int location_idx = headers.findHeaderByID(HeaderID.LOCATION);
        if(location_idx < 0)
            return;
        FieldFacade target_field = target.getField();

        FieldFacade field_parent = target_field.getParent(); 
        if(!(field_parent instanceof NameValueBinaryFieldFacade))
            return;
        NameValueBinaryFieldFacade nvbff = (NameValueBinaryFieldFacade)field_parent;

        BinaryValueFieldData nvnbvffd = nvbff.getName().getField();
        BinaryValueFieldData nvvbvffd = nvbff.getValue().getField();

        HttpUrl location_url = new HttpUrl(headers.peekBytes(), 
                headers.getHeaderValueStart(location_idx),
                headers.getHeaderValueLength(location_idx));
        // Confidence is DEFINITE only when the redirect resolves to the same file as the target
        // URL, otherwise PARTIAL.
        AssignmentConfidence c_fam = AssignmentConfidence.PARTIAL;
        URL target_url = target.getUrl(); // The URL of the query field
        // The Location value is resolved against the source URL, so relative redirects are
        // compared as absolute URLs.
        URL redirect_url = new URL(source.getUrl(),headers.getHeaderValue(location_idx)); // The URL we are going to
        if(FieldConfigurationRules.sameFile(target_url,redirect_url))
            c_fam = AssignmentConfidence.DEFINITE;
        for(int i = 0; i < location_url.getNumberQueryParameters(); ++i)
        {
            if(!location_url.isQueryParameterNameValuePair(i))
                continue;
            ByteBuffer name = ByteBuffer.wrap(headers.peekBytes(), 
                    location_url.getQueryParameterStart(i), 
                    location_url.getQueryParameterNameLength(i));
            try
            {
                // An encoded name may match on its raw encoded bytes; otherwise the URL-decoded
                // Location name must equal the decoded field name.
                if(nvnbvffd instanceof EncodedBinaryFieldData)
                {
                    EncodedBinaryFieldData enbff = (EncodedBinaryFieldData)nvnbvffd;
                    if(!enbff.getEncodedValue().equals(name))
                    {
                        if(!URLDecoder.INSTANCE.transform(name).equals(nvnbvffd.getValue()))
                            continue;
                    }
                }
                else if(!URLDecoder.INSTANCE.transform(name).equals(nvnbvffd.getValue()))
                    continue;
                ByteBuffer value = ByteBuffer.wrap(headers.peekBytes(),
                        location_url.getQueryParameterValueStart(i),
                        location_url.getQueryParameterValueLength(i));
                if(URLDecoder.INSTANCE.transform(value).equals(nvvbvffd.getValue()))
                {
                    // The assignment stores the parameter index, so the same position in the
                    // Location query is read at playback.
                    assignments.addAssignment(new RedirectAssignment(source,i), c_fam);
                }
            }
            catch (TransformationException e)
            {
                // The decodes DO NOT match, so we don't care about this location field.
                continue;
            }
        }
    }
    
    /**
     * matchType is called for all variable candidates. It checks whether the link at the search result carries the
     * query parameter with the expected value, and rates how closely the resolved link matches the target URL.
     */
    private static AssignmentConfidence matchType(final byte[] content, SearchResult compare_value_result, IVariableDecoder decoder,
            final byte[] query_param_name_bytes, final BinaryValueFieldData query_param_value, URL src_url, final URL tgt_url)
    {
        // The decoder's capture yields the link text, which is then parsed as a URL.
        byte[] decoded_content = decoder.capture(content, compare_value_result._match_start, compare_value_result.length());
        
        HttpUrl link_url = new HttpUrl(decoded_content);
        
        int query_param_index = link_url.findQueryParameter(query_param_name_bytes); 
        if (query_param_index < 0)
            return null;

        if(!link_url.isQueryParameterNameValuePair(query_param_index))
            return null;
       
        // If the VALUES aren't the same, then we don't care
        try
        {
            ByteBuffer query_param_value_bytes = ByteBuffer.wrap(decoded_content,
                    link_url.getQueryParameterValueStart(query_param_index), 
                    link_url.getQueryParameterValueLength(query_param_index));

            if(!URLDecoder.INSTANCE.transform(query_param_value_bytes).equals(query_param_value.getValue()))
                 return null;
        }
        catch (TransformationException e)
        {
                return null; // The value could not be decoded
        }

        AssignmentConfidence c_fam = null;

        // We now know which parameter just has to see where it came from
        URL parsed_url;
        try
        {
            // Links are resolved against the previous request URL, so relative hrefs compare
            // correctly with the target.
            parsed_url = new URL(src_url, new String(decoded_content));
        }
        catch(MalformedURLException e)
        {
            return null;
        }

        // Now determine confidence
        if(FieldConfigurationRules.sameFile(tgt_url,parsed_url))
            c_fam = AssignmentConfidence.DEFINITE;
        else if(FieldConfigurationRules.sameBasis(tgt_url,parsed_url))
            c_fam = AssignmentConfidence.PARTIAL;

        return c_fam;
    }

    /**
     * Scans the non-image response body for links carrying the target query parameter, trying
     * every decoder at each place the parameter name occurs.
     */
    private void findLinkAssignment(FieldSource target, AssignmentSource source, AssignmentCollector assignments)
            throws MalformedURLException
    {
        // dont do this on images
        if(TextContentConfigurationUtils.doesContentTypeMatch("image/.*", source))
            return;

        // If there is no content we don't want to hit it either
        ByteArrayBuffer content_buff = source.getTransaction().getResponse().getContent();
        if(content_buff == null)
            return;
        final byte[] content = content_buff.peekByteArray();
        final int content_length = content_buff.getDataLength();

        // The parent of the field must be a name-value pair
        FieldFacade field = target.getField();
        
        final FieldFacade field_parent = field.getParent();
        if(!(field_parent instanceof NameValueBinaryFieldFacade) )
            return;
        final NameValueBinaryFieldFacade nvbff = (NameValueBinaryFieldFacade)field_parent;

        // Get the QueryParameter name      
        BaseBinaryFieldFacade query_param_name_bbff = nvbff.getName();
        BinaryValueFieldData query_param_name = query_param_name_bbff.getField();
        BinaryValueFieldData query_param_value = nvbff.getValue().getField();
        final URL tgt_url = target.getUrl(); // The query field
        final URL src_url = source.getUrl(); // the previous request
        // Record that we have an encoded URL in this value
        boolean encoded_url = false;
        try
        {
            // If decoding the target URL yields a space, a second attribute read that allows
            // spaces is also tried at each match.
            String decoded_external = URLDecoder.decode(tgt_url.toExternalForm());
            if(!decoded_external.equals(tgt_url.toExternalForm()))
            {
                if(decoded_external.indexOf(' ') >=0)
                    encoded_url = true;
            }
        }
        catch(Exception e)
        {
            // The first decode failure is logged; whether later ones are logged depends on the
            // debug property. The method returns without scanning.
            if(_show_url_decode_warnings)
            {
                Debug.log.out("QueryFieldDetector: Could not decode for parameter " + nvbff.getName().getDisplayValue() + " the target URL " + source.getUrl(),e);
                _show_url_decode_warnings = DEBUG_URL_DECODE_WARNING;
            }
            return;
        }

        int index = -1;
        final Map<IVariableDecoder,Integer> occurrace_map = new HashMap<IVariableDecoder,Integer>();
        final byte[] name_bytes = ByteBufferUtils.toByteArray(query_param_name.getValue());

        // for each content offset
        do
        {
            // Let's find a place to start
            index = ByteArrayUtils.findSubarray(content,index + 1,content_length - (index + 1) ,name_bytes);
            if(index < 0) 
                break; // We're done, there's not another staring point
            
            // Attempt each decoder at this point
            for(IVariableDecoder vd: this._decoder_sequence)
            {
                
                // Verify that we match for the decode and we are really at the requested parameter
                if(!ContentUrlParameterExtractor.locationIsQueryParameter(content,index,content_length,name_bytes.length,vd))
                    continue;
                // Get the Queries value
                SearchResult compare_value_result = TextContentParser.getAttributeValue(content,content_length, index,name_bytes.length,false);
                // A missing attribute value at this offset ends the decoder loop for this offset,
                // so later decoders are not tried here.
                if(compare_value_result == null)
                    break; // No attribute value at this location
                // Counts occurrences per decoder; the 1-based count goes into the assignment, so
                // it must only rise for real parameter matches.
                if(!occurrace_map.containsKey(vd))
                    occurrace_map.put(vd,0);
                occurrace_map.put(vd,occurrace_map.get(vd)+1);

                AssignmentConfidence c_fam = matchType(content, compare_value_result,vd,name_bytes,query_param_value,src_url,tgt_url);
                if(c_fam != null)
                    assignments.addAssignment(new LinkFieldAssignment(source, query_param_name_bbff, occurrace_map.get(vd), false, vd), c_fam);

                if(!encoded_url)
                    continue;
              
                // There's a space in the encoded URL somewhere, so we read the value again allowing spaces
                SearchResult space_value_result = TextContentParser.getAttributeValue(content,content_length, index,name_bytes.length, true);
                // The space-allowing read counts only when it differs from the normal read, so an
                // identical candidate is not added twice.
                if(space_value_result != null && !space_value_result.equals(compare_value_result))
                {
                    c_fam = matchType(content,space_value_result,vd,name_bytes,query_param_value,src_url,tgt_url);
                    // Now we look for space encoding
                    if(c_fam != null)
                        assignments.addAssignment(new LinkFieldAssignment(source, query_param_name_bbff, occurrace_map.get(vd), true, vd), c_fam);
                }
            }
        }while(assignments.willAcceptAssignments(AssignmentConfidence.DEFINITE));
    }

    /**
     * Handles only the "value" field of a name-value pair whose parent is named "QUERY" and whose
     * grandparent is a component.
     */
    public void findAssignments(FieldSource target, AssignmentSource source, AssignmentCollector assignments)
    {
        FieldFacade field = target.getField();
        // Is the field display name value?
        if(!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
            return;
        FieldFacade field_parent = field.getParent();

        // Is the fields parent a QueryParameter
        if(!(field_parent instanceof NameValueFieldFacade))
            return;
        FieldFacade field_grand_parent = field_parent.getParent();
        // Is the grandparent "QUERY" and its parent a component
        if(field_grand_parent == null || !(field_grand_parent.getParent() instanceof ComponentFieldFacade) || !"QUERY".equals(field_grand_parent.getDisplayName()))
            return;
        // Where did the last request come from? 
        try
        {
            findRedirectAssignment(target,source,assignments);
            // The link scan is skipped once the redirect search has satisfied the collector.
            if(assignments.willAcceptAssignments(getMaximumConfidence()))
                findLinkAssignment(target,source,assignments);
            
            
        }
        catch(MalformedURLException e)
        {
            Debug.log.out("QueryFieldValueDetector - unable to determine origin for query parameter", e);
            return;
        }
    }

    public AssignmentConfidence getMaximumConfidence()
    {
        return AssignmentConfidence.DEFINITE;
    }

	public Set<String> getFieldEquivalencyFamilies()
    {
        return Collections.emptySet();
    }
	
	/**
	 * Per-instance flag; it starts true so the first decode failure is always logged.
	 */
	private boolean _show_url_decode_warnings = true;
    public static boolean DEBUG_URL_DECODE_WARNING = DebugProperties.getDebugState("QueryFieldDetector.url_decode_warnings");
    
    /**
     * Filled by the constructor; with two or three decoders, the initial capacity of 3 covers
     * every case.
     */
    private final List<IVariableDecoder> _decoder_sequence = new ArrayList<IVariableDecoder>(3);
}
