/*
 * Links two kinds of HTML elements through a shared attribute value. find first walks the elements
 * of the primary type. For each key attribute value it records the region that the primary
 * extractor pulls from that element. It then walks the elements of the secondary type; for an
 * element whose key attribute matches a recorded value and that passes the filter, it yields the
 * recorded region. The key map lives only for one find call, so calls share no state, but the
 * primary pass must finish before the secondary pass reads the map.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.ElementVisitor;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JoinedElementIterator implements IHtmlElementIterator {
  /**
   * Pairs an element type with the factory for the extractor that reads its join key. Only the tag
   * name and the extractor are serialized; the type is resolved again from the name when needed.
   */
  public static final class JoinTag implements Serializable, HtmlExtractorConfigurationElement {
    static final long serialVersionUID = 1L;
    public JoinTag(DataSourceInitializer base, ElementType type, String id_attribute_name) {
      this(type.getName(), new HtmlAttributeExtractor(base, id_attribute_name));
      // Set after delegation because the private constructor leaves the type unresolved.
      _type = type;
    }
    private JoinTag(String tag_name, HtmlElementExtractorFactory extractor) {
      _tag_name = tag_name;
      _extractor = extractor;
    }
    HtmlElementExtractor getAttributeExtractor(DataSourceAssembler assembler) throws OutOfDataError {
      return _extractor.createExtractor(assembler);
    }
    /**
     * Resolves the type lazily from the tag name and caches it; an unknown name throws
     * IllegalStateException rather than returning null.
     */
    ElementType getType() {
      ElementType type = _type;
      if (type == null) {
        type = ElementType.getType(_tag_name);
        if (type == null)
          throw new IllegalStateException("invalid tag: " + _tag_name);
        _type = type;
      }
      return type;
    }
    public String getTagName() {
      return _tag_name;
    }
    public void gatherDependencies(Set<? super DataSource<Http>> collector) {
      _extractor.gatherDependencies(collector);
    }
    /**
     * Returns this when the extractor is unchanged and null when the extractor was removed, so
     * callers can tell keep, drop and rebuild apart; a rebuilt tag resolves its type from the name
     * on first use.
     */
    public JoinTag replaceReferences(DataSourceReplacementContext<Http> context) {
      HtmlElementExtractorFactory extractor = _extractor.replaceReferences(context);
      if (extractor == _extractor)
        return this;
      if(extractor == null)
          return null;
      return new JoinTag(_tag_name, extractor);
    }
    private final String _tag_name;
    private final HtmlElementExtractorFactory _extractor;
    private transient volatile ElementType _type;
  }

  /**
   * The key is the id attribute of elements of the given type; paired with createLabelJoinSpec,
   * whose key is a label's for attribute, this links a label to the element it names.
   */
  public static JoinTag createJoinById(DataSourceInitializer base, ElementType type) {
    return new JoinTag(base, type, "id");
  }
  public static JoinTag createLabelJoinSpec(DataSourceInitializer base) {
    return new JoinTag(base, ElementType.LABEL, "for");
  }

  public JoinedElementIterator(
    JoinTag primary_tag_spec,
    HtmlElementExtractorFactory primary_tag_extractor,
    JoinTag secondary_tag_spec,
    HtmlElementFilterFactory secondary_tag_filter){
    _primary_tag_spec = primary_tag_spec;
    _primary_tag_extractor = primary_tag_extractor;
    _secondary_tag_spec = secondary_tag_spec;
    _secondary_tag_filter = secondary_tag_filter;
  }
  /**
   * Example: if the primary extractor yields a region R for a label with for="email", R is stored
   * under the bytes of email; a secondary element with id="email" that the filter accepts then
   * yields R.
   */
  public Region find(byte[] source, int end, DataSourceAssembler assembler) throws OutOfDataError {
    Map<ByteBuffer, Region> labels = new HashMap<ByteBuffer, Region>();
    _primary_tag_spec.getType().visitElementsIn(source, end, createPrimaryTagIterator(assembler, labels));
    return _secondary_tag_spec.getType().visitElementsIn(source, end, createSecondaryTagIterator(assembler, labels));
  }

  /**
   * Both extractors are built before any element is visited, since their creation can throw
   * OutOfDataError; the visitor returns null for every element because its only output is the map.
   */
  private ElementVisitor<Object> createPrimaryTagIterator(DataSourceAssembler assembler, final Map<ByteBuffer, Region> labels) throws OutOfDataError {
    final HtmlElementExtractor primary_attribute_extractor = _primary_tag_spec.getAttributeExtractor(assembler);
    final HtmlElementExtractor primary_tag_extractor = _primary_tag_extractor.createExtractor(assembler);
    return new ElementVisitor<Object>() {
      public Object visit(Element elem) {
        Region attribute_value = primary_attribute_extractor.visit(elem);
        if (attribute_value == null) {
          return null;
        }
        ByteBuffer label_id = attribute_value.openByteBuffer();
        // The first recorded element for a key wins and later duplicates are ignored; ByteBuffer
        // keys compare by remaining content, so equal attribute text from different elements
        // matches.
        if(labels.containsKey(label_id))
            return null;
        // When the extractor yields null the key stays unrecorded, so a later primary element with
        // the same key can still fill it.
        final Region value_text = primary_tag_extractor.visit(elem);
        if (value_text != null)
            labels.put(label_id, value_text);
        return null;
      }
    };
  }
  private HtmlElementExtractor createSecondaryTagIterator(DataSourceAssembler assembler, final Map<ByteBuffer, Region> labels) throws OutOfDataError {
    final HtmlElementExtractor secondary_attribute_extractor = _secondary_tag_spec.getAttributeExtractor(assembler);
    final HtmlElementFilter secondary_tag_filter = _secondary_tag_filter.createFilter(assembler);
    return new HtmlElementExtractor() {
      public Region visit(Element elem) {
        Region labelid = secondary_attribute_extractor.visit(elem);
        if (labelid == null)
          return null;
        ByteBuffer labelid_buffer = labelid.openByteBuffer();
        Region label = labels.get(labelid_buffer);
        if(label == null)
            return null;
        // The filter is checked only after a key match, so unmatched elements never reach it.
        if(secondary_tag_filter.accept(elem))
            return label;
        return null;
      }
    };    
  }
  public void gatherDependencies(Set<? super DataSource<Http>> collector) {
      _primary_tag_spec.gatherDependencies(collector);
      _primary_tag_extractor.gatherDependencies(collector);
      _secondary_tag_spec.gatherDependencies(collector);
      _secondary_tag_filter.gatherDependencies(collector);
  }
  /**
   * Primary parts are replaced first; if either is removed the whole join is dropped and the
   * secondary parts are never replaced.
   */
  public IHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> context) {
      JoinTag new_primary_spec = _primary_tag_spec.replaceReferences(context);
      HtmlElementExtractorFactory new_primary_extractor = _primary_tag_extractor.replaceReferences(context);
      if(new_primary_extractor == null || new_primary_spec == null)
          return null;
      JoinTag new_secondary_spec = _secondary_tag_spec.replaceReferences(context);
      HtmlElementFilterFactory new_secondary_filter = _secondary_tag_filter.replaceReferences(context);
      // Without a usable secondary side the join falls back to an iterator over the primary type
      // with the primary extractor alone.
      if(new_secondary_filter == null || new_secondary_spec == null)
          return new FirstHtmlElementIterator(new_primary_spec.getType(), new_primary_extractor);
      // Returning this when nothing changed lets callers detect a no-op by reference.
      if( new_primary_spec == _primary_tag_spec
       && new_primary_extractor == _primary_tag_extractor
       && new_secondary_spec == _secondary_tag_spec
       && new_secondary_filter == _secondary_tag_filter )
          return this;
      return new JoinedElementIterator(new_primary_spec, new_primary_extractor, new_secondary_spec, new_secondary_filter);
  }
  public String getTagName(){
      return _primary_tag_spec.getTagName();
  }
  private final JoinTag _primary_tag_spec;
  private final JoinTag _secondary_tag_spec;
  private final HtmlElementExtractorFactory _primary_tag_extractor;
  private final HtmlElementFilterFactory _secondary_tag_filter;

  private static final long serialVersionUID = 1L;
}
