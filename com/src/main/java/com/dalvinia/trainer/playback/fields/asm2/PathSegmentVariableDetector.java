/*
 * Finds where the value of a name-value pair inside a URL path segment came from in the previous
 * response. findAssignments first keeps only a Value field whose parent is a name-value pair below
 * a path segment, with both name and value held as BinaryValueFieldData, and builds the name
 * followed by "=" as the search key. If the source response has a Location header that resolves to
 * the target URL, a redirect-based assignment is tried first. Only when that try fails and the
 * response body is non-empty is a content-based one tried. Each try runs its extractor against the
 * recorded transaction into a throwaway UserState, and the assignment is kept only if no exception
 * occurs.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

public class PathSegmentVariableDetector implements FieldAssignmentDetector
{
    @Override
    public AssignmentConfidence getMaximumConfidence()
    {
        // Both tries add their assignments at this level, so this is also the highest confidence
        // this detector ever reports.
        return AssignmentConfidence.DEFINITE;
    }

    @Override
    public void findAssignments( FieldSource target, AssignmentSource source,AssignmentCollector assignments)
    {
        FieldFacade field = target.getField();
        
        // Only the value half of a pair is handled; names and other field types return without
        // adding anything.
        if(!field.isType(FieldType.Value))
            return;
        if(field.getParent() == null || !field.getParent().isType(FieldType.NameValuePair))
           return;

        NameValueFieldFacade facade =  (NameValueFieldFacade)field.getParent();
        if(!facade.isDescendentOfType(FieldType.UrlPathSegment))
            return;
        // Both the value and the name must be backed by BinaryValueFieldData; any other storage
        // ends the call with no assignment.
        if( !( field.getField() instanceof BinaryValueFieldData ) )
            return;
        FieldFacade nameField = facade.getName();
        if( nameField == null )
            return;
        if( !( nameField.getField() instanceof BinaryValueFieldData ) )
            return;

        // check redirect in the header
        try
        {
            URL field_url = target.getUrl();
            // A target without a URL cannot be compared with the redirect Location, so nothing is
            // tried.
            if(field_url == null)
                return;

            // The search key is the name's display text plus "=", so a name "sid" gives the bytes
            // of "sid=". getBytes uses the platform default charset.
            byte[] name_with_equal_sign = (nameField.getDisplayValue()+"=").getBytes();

            // check if we got a redirect
            int location_idx = source.getTransaction().getResponse().getHeaders().findHeaderByID(HeaderID.LOCATION);
            // The header extractor is tried only when the Location header, resolved against the
            // source URL, equals the target URL as a string.
            if(location_idx>=0 && field_url.toString().equals(resolveLocation(source.getUrl(), source.getTransaction().getResponse().getHeaders().getHeaderValue(location_idx))) )
            {
               // A successful header try returns here, so the body is not examined and each call
               // adds at most one assignment.
               boolean isredirect = tryHeaderExtractor(source, assignments, name_with_equal_sign);
               if ( isredirect ) return;
            }


            //check reponse content
             if(source.getTransaction().getResponse().getBodyLength() > 0 )
             {
               // The boolean result is ignored because nothing follows this step.
               tryContentExtractor(source, assignments,name_with_equal_sign);
             }
            
        }
        catch(MalformedURLException e)
        {
            // Any malformed URL raised in this block ends the call with a log entry and no
            // assignment. resolveLocation catches its own failures, so they never arrive here.
            Debug.log.out("FormFieldValueDetector - could not resolve request URL", e);
            return;
        }
    }

    /**
     * Builds a redirect assignment from the Location header and the name key, then checks it by
     * running its extractor on the recorded request and response. It adds the assignment at
     * DEFINITE and returns true only if extraction and the variable lookup finish without an
     * exception; otherwise it returns false and adds nothing.
     */
    private boolean tryHeaderExtractor(final AssignmentSource source, final AssignmentCollector assignments, final byte[] name_with_equal_sign) 
    {
        UrlPathVariableRedirectAssignment try_assignment = null;

        // use location header variable as a template
        try_assignment =  new UrlPathVariableRedirectAssignment(source, HeaderID.LOCATION,name_with_equal_sign);

        // use a temp user state to store the test variable
        HttpExtractor try_extractor = try_assignment.createExtractor(TEST_VAR_NAME); 
        // A fresh UserState keeps the test variable out of any real session state.
        UserState test_user_state = new UserState();
        try
        {
            try_extractor.extractData(source.getTransaction().getRequest(), source.getTransaction().getResponse(), test_user_state, null);

            // The returned value is not used. Reaching the next line without an exception is what
            // counts as success.
            test_user_state.getVariable(TEST_VAR_NAME);

            // add the assignment
            assignments.addAssignment(try_assignment, AssignmentConfidence.DEFINITE);

            return true;
        }
        catch(Exception e) // extraction exception
        {
            return false;
        }        
    }

    /**
     * Follows the same try-and-check steps as tryHeaderExtractor, but the assignment searches the
     * response content for the name key instead of the Location header.
     */
    private boolean tryContentExtractor(final AssignmentSource source, final AssignmentCollector assignments, final byte[] name_with_equal_sign) 
    {
        UrlPathVariableContentAssignment try_assignment = null;

        // use location content 
        try_assignment =  new UrlPathVariableContentAssignment(source,name_with_equal_sign);

        // use a temp user state to store the test variable
        HttpExtractor try_extractor = try_assignment.createExtractor(TEST_VAR_NAME); 
        UserState test_user_state = new UserState();
        try
        {
            try_extractor.extractData(source.getTransaction().getRequest(), source.getTransaction().getResponse(), test_user_state, null);

            test_user_state.getVariable(TEST_VAR_NAME);

            // add the assignment
            assignments.addAssignment(try_assignment, AssignmentConfidence.DEFINITE);

            return true;
        }
        catch(Exception e) // extraction exception
        {
            return false;
        }        

    }



    private static String resolveLocation(URL base, String location)
    {
        try
        {
            return new URL(base, location).toString();
        }
        catch(MalformedURLException e)
        {
            return location;
        }
    }

    @Override
    public Set<String> getFieldEquivalencyFamilies()
    {
        return Collections.emptySet();
    }
    
    /**
     * Key under which the trial extractors store their value; it is written only into the
     * temporary UserState of each try.
     */
    private static final String TEST_VAR_NAME = "path_segment_variable_value";
}
