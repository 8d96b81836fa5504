package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.extractor.BaseExtractor;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ElementType;

import java.util.HashSet;
import java.util.Set;

/**
 * Extracts values from HTML tags.
 */
public final class HtmlTagExtractor 
    extends BaseExtractor
    implements DecodingExtractor
{
    private final String _user_variable;
    private final IVariableDecoder _decoder;
    private final IHtmlElementIterator _element_iterator;
    private static final long serialVersionUID = -8957968997417230584L;
    
    /**
     * Searches for the first element of the given type, using a {@link FirstHtmlElementIterator}.
     */
    public HtmlTagExtractor(
        ElementType element_type_to_search,
        HtmlElementExtractorFactory element_region_to_capture,
        String capture_variable_name)
    {
        this(new FirstHtmlElementIterator(
                element_type_to_search, element_region_to_capture),
             capture_variable_name);
    }
    
    /**
     * @param element_iterator an iterator configured to find the desired element and extract the 
     *    desired substring. [Required]
     * @param capture_variable_name the name of the variable to set to the results of the item
     *    extracted by the extractor. [Required]
     */
    public HtmlTagExtractor(IHtmlElementIterator element_iterator, String capture_variable_name) {
        // Defaults to HTML entity decoding, so a captured value such as "a&amp;b" is stored as
        // "a&b".
        this(element_iterator, capture_variable_name, EntityDecoder.getHTMLEntityDecoder());
    }
    
    /**
     * @see HtmlTagExtractor#HtmlTagExtractor(IHtmlElementIterator, String).
     * @param iterator the iterator to execute when searching for a match.
     * @param capture_variable_name the name of the variable to set to the value of the item
     *    extracted by the iterator.
     * @param decoder the decoder used to interpret the extracted result before capturing
     *    it into a variable.
     */
    public HtmlTagExtractor(
        IHtmlElementIterator iterator,
        String capture_variable_name,
        IVariableDecoder decoder)
    {
        super();
        if (iterator == null) {
            throw new NullPointerException("iterator");
        }
        _element_iterator = iterator;
        if (capture_variable_name == null) {
            throw new NullPointerException("user variable name");
        }
        _user_variable = capture_variable_name;
        if (decoder == null) {
            throw new NullPointerException("decoder");
        }
        _decoder = decoder;
     }

    /**
     * Clones an extractor, and replaces the iterator with newly specified content.
     * 
     * @param copy the extractor to copy.
     * @param iterator the new iterator to set in the cloned instance.
     */
    private HtmlTagExtractor(HtmlTagExtractor copy, IHtmlElementIterator iterator) {
        // Copies base-class state from the original; only the iterator differs in the clone.
        super(copy);
        if (iterator == null) {
            throw new NullPointerException("iterator");
        }
        _element_iterator = iterator;
        _user_variable = copy._user_variable;
        _decoder = copy._decoder;
    }
    
    @Override
    public String getVariableName() {
        return _user_variable;
    }
    
    @Override
    public boolean requiresContent() {
        return true;
    }
    
    @Override
    public void extractData(
            HttpRequest request,
            HttpResponse response,
            UserState user_state,
            DataSourceAssembler context)
        throws ExtractorSourceNotFoundException, OutOfDataError
    {
        ByteArrayBuffer content = response.getContent();
        // Empty or missing content is reported the same way as "tag not found", so the iterator is
        // never given a zero-length body.
        if (content == null || content.getDataLength() == 0) {
            throw new ExtractorSourceNotFoundException(TextFactory.getText("No_Content"));
        }
        if (context == null) {
            // With no assembler supplied, a fresh one is built from the user state so the data
            // sources can still be resolved.
            context = new DataSourceAssembler(user_state);
        }
        
        // The buffer's backing array can be longer than the data, so the real length is passed
        // alongside it.
        Region match = _element_iterator.find(content.peekByteArray(), content.getDataLength(), context);
        if (match == null) {
            throw new ExtractorSourceNotFoundException(TextFactory.getText("HtmlTagExtractor.no_tag",
                    new Object[]{ _element_iterator.getTagName() }));
        }
        // The region indexes into the response buffer, so the value is copied out through its
        // start and length, then decoded as it is stored.
        user_state.captureVariable(_user_variable, match._content, match._start, match.length(), _decoder);
    }

    @Override
    public CharSequence getDescription() {
        return TextFactory.getText("HtmlTagExtractor.description", 
                new Object[] { _element_iterator.getTagName(), _user_variable });
    }

    @Override
    public Actor replaceReferences(
        DataSourceReplacementContext<Http> replacementContext)
    {
        IHtmlElementIterator replacement = _element_iterator.replaceReferences(replacementContext);
        // Identity return keeps the same actor when the iterator has no replaced references.
        if (replacement == _element_iterator) {
            return this;
        } else if (replacement == null) {
            // Null means some reference could not be replaced; the extractor is dropped rather
            // than cloned with a null iterator.
            return null;
        }
        return new HtmlTagExtractor(this, replacement);
    }

    @Override
    public Set<DataSource<Http>> getDependencies() {
        // A fresh set is built on each call, so callers may change it without affecting this
        // extractor.
        HashSet<DataSource<Http>> required_sources = new HashSet<DataSource<Http>>();
        _element_iterator.gatherDependencies(required_sources);
        return required_sources;
    }

    @Override
    public IVariableDecoder getDecoder() {
        return _decoder;
    }

}
