package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.util.Set;

/**
 * Derive data values from a server's response such that they can be used in
 * steps further along (or "later on") in a script.
 */
public interface HttpExtractor extends Actor, Cloneable
{
    /**
     * Any extractors at this priority are considered to be
     * dependent upon some prior extractor.  In this case, extraction of 
     * user variables happens only after all others.
     */
    @Deprecated
    int PRIORITY_DEPENDENT = 1000;

    /**
     * The default priority for an extractor.  Dependent extractors have a higher
     * than default priority.
     */
    @Deprecated
    int PRIORITY_DEFAULT = 100;

    /**
     * Do we require the body of HTTP responses?
     * 
     * @return true if the HTTP request and response must have stored bodies
     */
    boolean requiresContent();

    /**
     * Extract the described data from the HTTP response and store within 
     * the user state for later access.
     *
     * @param request the request that initiated the response
     * @param response intercepted response upon which to use for extracting the data
     * @param user_state storage object to place within any extracted values
     * @param state DataSource objects for requesting data regarding the user's
     * current testing state, e.g. the current value of {@link UserState} user
     * variables.
     * @throws ExtractorSourceNotFoundException if this extractor could not 
     * find the desired data within the specified HTTP response.
     * @throws OutOfDataError if a data source cannot be fully formed
     */
    void extractData(final HttpRequest request, final HttpResponse response, final UserState user_state
        ,DataSourceAssembler state)
        throws ExtractorSourceNotFoundException, OutOfDataError;

    /**
     * Tags let callers mark and later pick out extractors through getTag and isTagged.
     */
    void setTag(String tag);

    /**
     * Returns the tag given to this extractor.
     */
    String getTag();

    /**
     * Determines if this extractor has the given tag.
     */
    boolean isTagged(String tag);

    /**
     * The name of the variable for storing the extracted value.
     */
    String getVariableName();

    /**
     * Returns the names of the user variables this component uses.
     */
    Set<String> getUserVariableNames();

    /** 
     * Returns an enumeration of objects that represent data matchers we require
     * for our function.
     */
    Set<Object> getMatchComponents();

    /**
     * If this extractor is dependent upon the extraction of some previous
     * extractor then we will return the name of that extractor's variable 
     * here.  
     * @return The name of the user variable corresponding to the extracted
     * data upon which this extractor depends, or null if there is none.
     * @deprecated
     */
    @Deprecated
    String getDependantVariable();

    /**
     * Where this extractor stands in the run order.  Extractors with a higher
     * priority can be expected to run after all extractors with a lower 
     * priority.
     * @deprecated
     */
    @Deprecated
    int getPriority();

    /**
     * Whether extraction must succeed for the step to be treated as successful.
     */
    public boolean isRequired();

    /**
     * Creates a description of the component.
     */
    CharSequence getDescription();

    /**
     * Redeclared so implementations expose a public clone, which replaceReferences-style copying
     * relies on.
     */
    Object clone() throws CloneNotSupportedException;
    }
