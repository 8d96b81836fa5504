/*
 * Presents a field of character data and maps its character regions onto the bytes of the nearest
 * binary ancestor. Reads and writes of a region climb through the parent string facades, shifting
 * the offset by each parsed field's source offset. At the binary parent, the character counts are
 * converted to byte counts with that parent's charset before the lookup or write. The facade can
 * also turn itself into a composite by trying the registered parsers, and into a binary field by
 * slicing its parent's binary value. Child facades are created by wrapChild, which picks the
 * facade class from the child field's type.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

public class StringFieldFacade
    extends BaseFieldFacade
{
    /**
     * Capacity of the scratch byte buffer handed to ContentDecoder.measureBytes when counting
     * encoded bytes; each translation allocates a new one.
     */
    private static final int TRANSLATION_BUFFER_SIZE = 2 * 1024;

    /**
     * Any facade which is directly backed by a string field is responsible for facilitating and implementing operations using that string field's data.
     * This is because the underlying source is represented as bytes, and since the coordinates of this string are represented by characters, these offsets require conversion.
     */

    private final StringValueFieldData _field;

    /**
     * A null field is rejected at once, so the other methods use _field without checks.
     */
    public StringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String name, StringValueFieldData field)
    {
        super(parent, uid, name);

        if (field == null) {
            throw new NullPointerException("field");
        }

        _field = field;
    }

    protected NameValueStringFieldFacade wrapChild(FieldFacadeRelativeUID uid, String name, NameValueStringFieldData<?> name_value)
    {
        return new NameValueStringFieldFacade(this, uid, name, name_value);
    }

    /**
     * Order matters: a ParsedListStringFieldData gets a list facade even if it also implements a
     * later-checked type, and name-value fields go through the overridable overload above.
     */
    protected StringFieldFacade wrapChild(FieldFacadeRelativeUID uid, String name, StringValueFieldData field)
    {
        if (field instanceof ParsedListStringFieldData) {
            return new ListStringFieldFacade(this, uid, name, (ParsedListStringFieldData) field);
        }

        if (field instanceof NameValueStringFieldData) {
            return wrapChild(uid, name, (NameValueStringFieldData<?>) field);
        }

        if (field instanceof ComponentStringFieldData) {
            return new ComponentStringFieldFacade(this, uid, name, (ComponentStringFieldData) field);
        }

        return new StringFieldFacade(this, uid, name, field);
    }

    /**
     * Tries each parser chosen by the registry, in the order returned, and returns the first
     * result that wraps into a CompositeFieldFacade and is not a repeat of a field already in the
     * ancestry; a ParsingException or a non-composite result moves on to the next parser, and if
     * none succeeds the base class decides.
     */
    @Override
    protected CompositeFieldFacade convertToComposite()
    {
        parser_loop:
        for (StringParser parser : getParserRegistry().selectParsers(this)) {
            try {
                ParsedStringFieldData parse_result = parser.parse(_field);

                // ensure the new field is different than any other field we've converted in the ancestry
                BaseFieldFacade grand_parent = this;

                // Starts at this facade itself, so the field being parsed is compared too, then
                // follows _parent up to the root; facades without a field are skipped.
                while (grand_parent != null) {
                    FieldData grand_parent_field = grand_parent.getField();

                    if (grand_parent_field != null) {

                        if (parse_result instanceof CompositeFieldData) {
                            CompositeFieldData<? extends ParsedStringFieldData> composite = (CompositeFieldData<? extends ParsedStringFieldData>) parse_result;
                            Collection<? extends ParsedStringFieldData> children = composite.getChildren();

                            // a single child with the same content as an ancestor is not a new parse
                            if (children.size() == 1 && CollectionUtils.first(children).isContentEqual(grand_parent_field)) {
                                continue parser_loop;
                            }
                        }

                        // A result is also rejected when the same parser that produced an ancestor
                        // yields content equal to that ancestor's field, so parsing does not nest
                        // an identical copy under a field.
                        if (parser.equals(grand_parent.getParser()) && parse_result.isContentEqual(grand_parent_field)) {
                            continue parser_loop;
                        }
                    }

                    grand_parent = grand_parent._parent;
                }

                // wrap the child and we're done
                StringFieldFacade child = wrapChild(FieldFacadeRelativeUID.NULL, null, parse_result);
                // Recording the parser is what lets the check above recognise it when this
                // facade's own children are converted later.
                child.setParser(parser);

                if (!(child instanceof CompositeFieldFacade)) {
                    // Only logged; the loop then goes on to the next parser.
                    Debug.log.out("StringFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time");
                }
                else {
                    return (CompositeFieldFacade) child;
                }
            }
            catch (ParsingException parser_mismatch) {
                // unable to parse; try the next one
            }
        }

        return super.convertToComposite();
    }

    @Override
    public StringValueFieldData getField()
    {
        return _field;
    }

    @Override
    public String getStringValue()
    {
        return _field.getValue();
    }

    @Override
    protected final StringFieldFacade asStringField()
    {
        return this;
    }

    @Override
    protected final StringFieldFacade convertToStringField()
    {
        return this;
    }

    protected DataSource getSourceAt(int offset, int length, boolean current)
    {
        // OR-ing the two values sets the sign bit if either is negative, so one test rejects both.
        if ((offset | length) < 0) {
            throw new IllegalArgumentException("Negative value in region [" + offset + ":" + length + "]");
        }

        BaseFieldFacade parent = _parent;

        if (parent instanceof StringFieldFacade) {
            StringFieldFacade parent_facade = (StringFieldFacade) parent;

            if (_field instanceof ParsedStringFieldData) {
                ParsedStringFieldData field = (ParsedStringFieldData) _field;
                // The region is checked against the parsed field's length in its parent, then
                // shifted by its source offset into the parent string's character coordinates; for
                // example, a field at source offset 5 asked for [2:3] asks its parent for [7:3].
                int field_end = field.getSourceLength();

                if (offset + length > field_end) {
                    throw new IllegalArgumentException("Region [" + offset + ":" + length + "] not valid in [0:" + field_end);
                }

                offset += field.getSourceOffset();
            }

            return parent_facade.getSourceAt(offset, length, current);
        }
        else if (parent instanceof BaseBinaryFieldFacade) {
            BaseBinaryFieldFacade parent_facade = (BaseBinaryFieldFacade) parent;

            // Directly under a binary field, the character region is relative to this field's
            // value. It is measured in bytes with the parent's charset and used to pick a child of
            // the parent's current lookup result, and current is passed on to getValue.
            int[] points = new int[] { offset, length };

            translateToBytes(points, parent_facade.getCharset(), _field.getValue());

            DatasourceLookupResult lookup = parent_facade.lookupCurrentSource();

            lookup = lookup.getChild(points[0], points[1]);

            return lookup.getValue(current);
        }
        else {
            // no binary parent to map the region onto
            return null;
        }
    }

    /**
     * Writes follow getSourceAt. The offset is shifted by this field's source offset when the
     * field is parsed (0 otherwise) and passed up through string parents. At the first other
     * parent, which is cast to BaseBinaryFieldFacade, it is converted to bytes.
     */
    protected void setSourceAt(int offset, int length, DataSource source, DataSourceReplacementConflictHandler handler)
    {
        int child_offset;

        if (_field instanceof ParsedStringFieldData) {
            child_offset = ((ParsedStringFieldData) _field).getSourceOffset();
        }
        else {
            child_offset = 0;
        }

        BaseFieldFacade parent = _parent;

        offset += child_offset;

        if (parent instanceof StringFieldFacade) {
            StringFieldFacade parent_facade = (StringFieldFacade) parent;

            parent_facade.setSourceAt(offset, length, source, handler);
        }
        else {
            BaseBinaryFieldFacade parent_facade = (BaseBinaryFieldFacade) parent;

            int[] points = new int[] { offset, length };

            translateToBytes(points, parent_facade.getCharset(), _field.getValue());

            parent_facade.setSourceAt(points[0], points[1], source, handler);
        }
    }

    @Override
    protected BaseBinaryFieldFacade convertToBinaryField()
    {
        // Returns null unless the parent is a string facade; the binary form is built from that
        // parent's own binary form.
        BaseFieldFacade parent = _parent;

        if (!(parent instanceof StringFieldFacade)) {
            return null;
        }

        StringFieldFacade stringed_parent = (StringFieldFacade) parent;
        BaseBinaryFieldFacade binary_parent = stringed_parent.asBinaryField();
        BinaryValueFieldData parent_field = binary_parent.getField();
        BaseBinaryValueFieldData this_field;

        if (_field instanceof ParsedStringFieldData) {
            ParsedStringFieldData field = (ParsedStringFieldData) _field;
            // This field's region in the parent's text is converted to bytes using the parent
            // string's value. The parent's binary value is then sliced to exactly that byte range,
            // and the byte offset is also given to BaseParsedFieldData.
            int[] points = new int[] { field.getSourceOffset(), field.getSourceLength() };

            translateToBytes(points, binary_parent.getCharset(), stringed_parent.getStringValue());

            ByteBuffer backing_array = parent_field.getSliceOfValue();

            backing_array.position(points[0]);
            backing_array.limit(points[0] + points[1]);

            this_field = new BaseParsedFieldData(backing_array, points[0]);
        }
        else {
            // A field with no source position gets the whole of the parent's binary value.
            this_field = new BaseBinaryValueFieldData(parent_field.getValue());
        }

        // binary-from-ascii fields are mapped onto a slice of the parent's binary value

        return new BaseBinaryFieldFacade(this, FieldFacadeRelativeUID.NULL, null, this_field);
    }

    @Override
    public void setSource(DataSource source, boolean current, DataSourceReplacementConflictHandler conflict)
    {
        // When another facade is the self host the write is handed to it; otherwise the range from
        // character 0 to the value's length is written.
        if (_self_host != this) {
            _self_host.setSource(source, current, conflict);
        }
        else {
            // assume we are replacing the text
            setSourceAt(0, _field.getValue().length(), source, conflict);
        }
    }

    /**
     * Replaces each character count in points with its byte count under charset, in place. Each
     * limit is set relative to the char buffer's current position, so the points are measured as
     * consecutive runs over value. With {offset, length}, the length is measured from where the
     * offset ended; for example, in UTF-8 with value "aéb", {1, 1} becomes {1, 2}, since 'é'
     * encodes to two bytes. The encoder ignores malformed or unmappable characters instead of
     * raising an error.
     */
    private static void translateToBytes(int[] points, Charset charset, String value)
    {
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.IGNORE).onUnmappableCharacter(CodingErrorAction.IGNORE);
        CharBuffer char_buffer = CharBuffer.wrap(value);
        ByteBuffer byte_buffer = ByteBuffer.allocate(TRANSLATION_BUFFER_SIZE);

        for (int i = 0, n = points.length; i < n; i++) {
            int converted = points[i];

            if (converted < 0) {
                throw new IllegalArgumentException("negative point supplied: points[" + i + "]=" + converted);
            }

            // A run reaching past the end of value makes CharBuffer.limit throw
            // IllegalArgumentException.
            char_buffer.limit(char_buffer.position() + converted);

            converted = ContentDecoder.measureBytes(char_buffer, byte_buffer, encoder);

            points[i] = converted;
        }
    }

    @Override
    public DataSource getCurrentSource(boolean current)
    {
        // The current source covers the whole value, from character 0 to its length.
        return getSourceAt(0, _field.getValue().length(), current);
    }

    @Override
    public DataSource getRecordedSource()
    {
        // Only a parsed field can be located inside its binary ancestor; any other field reports
        // its parent's recorded source unchanged.
        if (_field instanceof ParsedStringFieldData) {
            ParsedStringFieldData field = (ParsedStringFieldData) _field;
            int[] points = new int[] { field.getSourceOffset(), field.getSourceLength() };

            // find a binary parent
            BaseFieldFacade host = _parent;
            StringValueFieldData field_ptr = field;

            // Each string ancestor adds its own source offset to the start point while the length
            // stays as is, and field_ptr ends on the field of the last string facade passed, whose
            // value is used for the byte translation; for example, offset 3 inside a parent parsed
            // at offset 10 gives character 13.
            while (host instanceof StringFieldFacade) {
                field_ptr = ((StringFieldFacade) host).getField();

                if (field_ptr instanceof ParsedStringFieldData) {
                    ParsedStringFieldData string_field_ptr = (ParsedStringFieldData) field_ptr;

                    points[0] += string_field_ptr.getSourceOffset();
                }

                host = host._parent;
            }

            // Null is returned if the chain ends in something other than a binary facade, or if
            // that facade's recorded source cannot be partitioned.
            if (!(host instanceof BaseBinaryFieldFacade)) {
                return null;
            }

            DataSource base_source = host.getRecordedSource();

            if (!(base_source instanceof PartitionableDataSource)) {
                return null;
            }
            else {
                BaseBinaryFieldFacade parent_facade = (BaseBinaryFieldFacade) host;
                PartitionableDataSource partitioned = (PartitionableDataSource) base_source;

                translateToBytes(points, parent_facade.getCharset(), field_ptr.getValue());

                return partitioned.getSourceAt(points[0], points[1]);
            }
        }
        else {
            return _parent.getRecordedSource();
        }
    }
}
