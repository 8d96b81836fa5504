/*
 * Presents a constant base source as one data source in which an ordered array of replacements
 * each substitutes another source for an offset/length range of the base. replaceRegion never
 * mutates; it merges a new replacement with the conflicting existing ones, drops values matching
 * the base bytes, and returns this, the bare base, or a newly spliced instance. write and
 * writeRegion walk replacements in ascending offset, emitting base bytes for gaps and each source
 * in its range. SubRegion views a window of a parent, shifting parent replacements into window
 * coordinates, and both render text through the shared static toString.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource.Replacement;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Similar to RegionReplacerDataSource, but replaces regions of a constant base source.
 *
 * @see RegionReplacerDataSource
 *
 */
public class ConstantRegionReplacerDataSource<Implementation extends IDataSourceAssembler>
    extends AbstractRegionReplacerDataSource<Implementation>
    implements IConstantRegionReplacerDataSource<Implementation>, LabeledDataSource<Implementation>
{

    private static final long serialVersionUID = -5053871570177936451L;

    /**
     * The base source is assigned before validating because validateReplacement checks bounds
     * against it; at least one replacement is required, since the last element is read directly.
     */
    public ConstantRegionReplacerDataSource(DataSourceInitializer initializer, ConstantDataSource base_source, Replacement ... replacements)
    {
        super(initializer);
        _base_source = base_source;
        validateReplacements(Arrays.asList(replacements));
        _replacements = replacements;
        validateReplacement(replacements[replacements.length - 1]);
    }

    private ConstantRegionReplacerDataSource(ConstantRegionReplacerDataSource base, Replacement[] replacements)
    {
        // Splice path: the new instance keeps the same base source and is initialized from a copy
        // context of base.
        this(DataSourceInitializer.createCopyContext(base), base._base_source, replacements);
    }

    private ConstantRegionReplacerDataSource(ConstantRegionReplacerDataSource base, List<Replacement> replacements)
    {
        this(base, replacements.toArray(new Replacement[replacements.size()]));
    }

    public List<Replacement> getReplacements()
    {
        return Collections.unmodifiableList(Arrays.asList(_replacements));
    }

    @Override
    public PartitionableDataSource replaceRegion(int offset, int length, DataSource new_source, DataSourceReplacementContext context)
    {
        // Only when a different source results is the substitution recorded on the context, so an
        // unchanged this is never registered.
        PartitionableDataSource replacement = replaceRegion(offset, length, new_source,
                                                            context.getConflictHandler());
        if(replacement != this)
            context.substitueReplacement(this, replacement);
        return replacement;
    }

    @Override
    public PartitionableDataSource replaceRegion(int offset, int length, DataSource new_source, DataSourceReplacementConflictHandler conflict_handler)
    {
        // Returns this when nothing changes, the base source when no replacement survives,
        // otherwise a new instance in which the conflicting run [_conflict_start, _conflict_end)
        // of _replacements is swapped for the resolved list; e.g. 3 replacements with one conflict
        // at index 1 resolved into 2 give 3 + 2 - 1 = 4 entries: old index 0, the 2 resolved, then
        // old index 2.
        final Replacement new_replacement = new Replacement(new_source, offset, length);
        validateReplacement(new_replacement);
        final ArrayList<Replacement> replacements;
        final ConflictListRegion conflicts = getConflicts(offset, length);
        if(conflicts.isEmpty())
            replacements = DataSourceReplacementConflictHandler.just(new_replacement);
        else
        {
            final List<Replacement> unfiltered = conflicts.getConflicts();
            replacements = conflict_handler.resolve(new_replacement, unfiltered);
            // The handler kept the existing conflicts as they were, so the new replacement was
            // rejected and this stays valid.
            if(replacements.equals(unfiltered))
                return this;
        }
        // A new value equal to the base bytes there is dropped; if conflicts existed, whatever the
        // handler kept still replaces them, which can restore base content.
        if(!doesValueRequireReplacement(new_source, offset, length))
        {
            replacements.remove(new_replacement);
            if(replacements.isEmpty() && conflicts.isEmpty())
                return this;
        }
        // conflicts.size() counts the array entries being removed, the run between _conflict_start
        // and _conflict_end.
        final int replacements_size = _replacements.length + replacements.size() - conflicts.size();
        // Every replacement is gone, so the content is exactly the base source.
        if(replacements_size == 0)
            return _base_source;
        Replacement[] new_replacements = new Replacement[replacements_size];
        System.arraycopy(_replacements, 0, new_replacements, 0, conflicts._conflict_start);
        int next = conflicts._conflict_start;
        for(Replacement replacement : replacements)
        {
            new_replacements[next++] = replacement;
        }
        System.arraycopy(_replacements, conflicts._conflict_end, new_replacements, next, _replacements.length - conflicts._conflict_end);
        return new ConstantRegionReplacerDataSource(this, new_replacements);
    }
    /**
     * Given {@code position}, the index of the first character to include in a region,
     * find the smallest index of {@code _replacements} whose replacement does not end
     * before {@code position}.
     */
    protected int findFirstReplacementAtOrAfter(int position)
    {
        // Linear scan; a replacement ending exactly at position is kept, e.g. with ends 5 and 10
        // and position 5 the result is 0, and the result is _replacements.length when all end
        // earlier.
        int index = 0;
        while(index < _replacements.length && _replacements[index].getEnd() < position)
            ++index;
        return index;
    }

    @Override
    public void writeRegion(DataSourceAssembler assembler, int offset, int length)
        throws OutOfDataError
    {
        // Works in base coordinates, alternating base bytes and replacement sources while offset
        // advances past each written replacement; e.g. replacement (5,3) and region offset 2
        // length 10 give base [2,5), the replacement source, then base [8,12).
        int end = offset + length;
        for(int replacement_index = findFirstReplacementAtOrAfter(offset);
            replacement_index < _replacements.length;)
        {
            Replacement replacement = _replacements[replacement_index++];
            // A replacement starting past the end, or non-empty and starting exactly at the end,
            // lies outside; a zero-length one at the end is an insertion and is still written.
            if(replacement.getOffset() > end || replacement.getOffset() == end && replacement.getLength() > 0)
                break;
            // Likewise a non-empty replacement ending exactly where the region starts lies outside it.
            if(replacement.getEnd() == offset && replacement.getLength() > 0)
                continue;
            // A replacement only partly inside the region cannot be split, so the write fails
            // instead.
            if(!Coordinates1D.canRangeContainRange(offset, end - offset, replacement.getOffset(), replacement.getLength()))
                throw new OutOfDataError("Cannot compute region with overlapping replacement at: " + replacement.getOffsetLengthMessage());
            _base_source.writeRegion(assembler, offset, replacement.getOffset() - offset);
            DataSourceAssembler.write(assembler, replacement._source);
            offset = replacement.getEnd();
        }
        // Base tail after the last replacement; zero length when a replacement ended exactly at
        // end.
        _base_source.writeRegion(assembler, offset, end - offset);
    }

    /**
     * Validate that {@code replacement} lies within {@code _base_source}.
     */
    private void validateReplacement(Replacement replacement)
    {
        validateSubRegion(_base_source, replacement.getOffset(), replacement.getLength());
    }

    @Override
    public ConstantDataSource getStartingValue()
    {
        return _base_source;
    }

    @Override
    public int getLength()
    {
        return _base_source.getLength();
    }

    @Override
    public void write(Implementation assembler)
        throws OutOfDataError
    {
        // previous_end is the base position reached so far; e.g. replacements (2,3) and (7,0) give
        // base [0,2), first source, base [5,7), the second source inserted without skipping bytes,
        // then base [7,length). Relies on the array being in ascending, non-overlapping order.
        int previous_end = 0;
        for(Replacement replacement : _replacements)
        {
            final int gap = replacement._offset - previous_end;
            _base_source.writeRegion(assembler.getAssembler(), previous_end, gap);
            previous_end += gap;
            DataSourceAssembler.write(assembler, replacement._source);
            previous_end += replacement._length;
        }
        _base_source.writeRegion(assembler.getAssembler(), previous_end, _base_source.getLength() - previous_end);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        // The superclass collection must accept add, since the base source is appended to it.
        Collection<DataSource<Implementation>> references = super.getReferences();
        references.add(_base_source);
        return references;
    }

    @Override
    public String getLabelForChild(DataSource child)
    {
        // Identity check: only the exact base instance is labeled.
        if(child == _base_source)
            return TextFactory.getText("Initial_value");
        else
            return null;
    }
    /**
     * Return whether {@code new_source} properly encapsulates some invariance in
     * {@code _base_source} in its current position.
     */
    private boolean areReferencesIgnorable(DataSource new_source)
    {
        // Non-constant sources never qualify.
        if(!(new_source instanceof ConstantDataSource))
            return false;
        //Validate that new_source encapsulates an invariant
        boolean valid = DataSourceAnalyzer.getInitialAuthor(_base_source) == DataSourceAnalyzer.getInitialAuthor(new_source);
        // An equal source from the same initial author adds nothing.
        if(valid && _base_source.equals(new_source))
            return true;//Replacement is no-op.
        // A partitioned constant qualifies only if every reference is its own parent, that parent
        // recursively qualifies, and the initial authors match; one with no references qualifies
        // on the author check alone.
        if(new_source instanceof PartitionedConstantDataSource)
        {
            PartitionedConstantDataSource partitioned_source = (PartitionedConstantDataSource) new_source;
            PartitionableDataSource parent = partitioned_source.getParentSource();
            for(DataSource reference_candidate : (Collection<DataSource>) partitioned_source.getReferences())
            {
                if(reference_candidate != parent)
                    return false;
                if(!areReferencesIgnorable(reference_candidate))
                    return false;
            }
            return valid;
        }
        // Other constant sources are not treated as ignorable.
        return false;
    }

    /**
     * Return whether {@code new_source} differs from and cannot be merged with
     * {@code _base_source._offset + offset...+length}.
     */
    private boolean doesValueRequireReplacement(DataSource new_source, int offset, int length)
    {
        // The replacement is kept unless new_source is constant, ignorable, from the same initial
        // author as the base slice it covers, and either equal to that slice or holding the same
        // bytes.
        if(!(new_source instanceof ConstantDataSource))
            return true;
        if(!areReferencesIgnorable(new_source))
            return true;
        ConstantDataSource previous = _base_source.getSourceAt(offset, length);
        if(DataSourceAnalyzer.getInitialAuthor(previous) != DataSourceAnalyzer.getInitialAuthor(new_source))
            return true;
        if(new_source.equals(previous))
            return false;//Replaced with equal expression
        ConstantDataSource source = (ConstantDataSource) new_source;
        // ByteBuffer.equals compares remaining content, so equal bytes in different objects count
        // as no change.
        return !previous.getValue().equals(source.getValue());
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
    {
        // Stays null until the first replacement whose source changes, then is seeded with the
        // unchanged prefix; after that each replacement is copied, rewritten or dropped.
        List<Replacement> new_replacements = null;
        for(int replacement_index = 0; replacement_index < _replacements.length; ++replacement_index)
        {
            final Replacement replacement = _replacements[replacement_index];
            final DataSource new_source = replacement._source.replaceReferences(context);
            if(new_source == replacement._source)
            {
                if(new_replacements != null)
                    new_replacements.add(replacement);
                continue;
            }
            if(new_replacements == null)
            {
                new_replacements = new ArrayList<Replacement>(_replacements.length);
                new_replacements.addAll(getReplacements().subList(0, replacement_index));
            }
            // A source replaced by null, or now matching the base bytes, drops its replacement.
            if(new_source != null
                && doesValueRequireReplacement(new_source, replacement._offset, replacement._length))
                new_replacements.add(replacement.changeSource(new_source));
        }
        if(new_replacements == null)
            return this;//No change.
        // All replacements were dropped, so only the base remains.
        if(new_replacements.isEmpty())
            return _base_source;
        return new ConstantRegionReplacerDataSource(this, new_replacements);
    }

    public ConstantDataSource<Implementation> getBaseSource()
    {
        return _base_source;
    }

    @Override
    public DataSource getSourceAt(final int offset, final int length)
    {
        // Returns the replacement source when the range matches one replacement exactly, this for
        // the full range, a SubRegion when the range hits no replacement or fully contains every
        // conflicting one, and null when it cuts through one; e.g. replacement (5,3) and request
        // (4,2) end at 6 before 8, so null.
        validateSubRegion(this, offset, length);
        final ConflictListRegion conflicts = getConflicts(offset, length);
        if(conflicts.size() == 1)
        {
            final Replacement replacement = _replacements[conflicts._conflict_start];
            if(replacement.getOffset() == offset && replacement.getLength() == length)
                return replacement._source;
        }
        AbstractCompoundDataSource subregion = null;
        if(offset == 0 && length == getLength())
            subregion = this;
        else if(conflicts.isEmpty()
                || offset <= _replacements[conflicts._conflict_start].getOffset() && _replacements[conflicts._conflict_end - 1].getEnd() <= offset + length)
            subregion = new SubRegion(DataSourceInitializer.createAutomaticContext(), this, offset, length);
        return subregion;
    }

    @Override
    public String toString()
    {
        return toString("Text_with_replaced_regions", this);
    }

    static <Implementation extends IDataSourceAssembler>
    String toString(String toString_key, IConstantRegionReplacerDataSource<Implementation> outer)
    {
        // Renders decoded base text with each replacement shown as ${source}, capped near
        // TOSTRING_TRUNCATE_HINT characters; SubRegion passes a window-relative base and
        // replacements, so offsets line up.
        ConstantDataSource base_source = outer.getBaseSource();
        // Uses the base's charset when it is a FixedValueSource naming a supported one, otherwise
        // the platform default.
        Charset charset = null;
        if(base_source instanceof FixedValueSource)
            try
            {
                String charset_name = ((FixedValueSource)base_source).getCharsetName();
                if(charset_name != null)
                    charset = Charset.forName(charset_name);
            }
            catch (UnsupportedCharsetException ignored) {}
        if(charset == null)
            charset = Charset.defaultCharset();
        CharsetDecoder decoder = charset.newDecoder();
        // Undecodable bytes become replacement characters instead of stopping the render.
        decoder.onMalformedInput(CodingErrorAction.REPLACE)
               .onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer buffer = CharBuffer.allocate(TOSTRING_TRUNCATE_HINT);
        // slice() makes positions relative to the value's start, matching the replacement offsets.
        ByteBuffer bytes = base_source.getValue().slice();
        StringBuilder string_builder = new StringBuilder(TOSTRING_TRUNCATE_HINT);
        string_builder.append(TextFactory.getText(toString_key)).append(": ");
        for(Replacement replacement : outer.getReplacements())
        {
            // A read-only duplicate limited at the replacement offset decodes only the gap,
            // leaving bytes free to jump past the replacement.
            ByteBuffer slice = bytes.asReadOnlyBuffer();
            slice.limit(replacement.getOffset());
            // Stops as soon as a block was cut short.
            if(writeBlock(slice, decoder, buffer, string_builder))
                return string_builder.toString();
            string_builder.append("${").append(replacement.getDataSource()).append('}');
            bytes.position(replacement.getEnd());
        }
        writeBlock(bytes, decoder, buffer, string_builder);
        return string_builder.toString();
    }

    private static boolean writeBlock(ByteBuffer slice, CharsetDecoder decoder, CharBuffer buffer, StringBuilder string_builder)
    {
        // Reset is needed because each block is decoded as complete input.
        decoder.reset();
        buffer.clear();
        // The buffer holds only the remaining budget: with 500 characters already built the limit
        // is 12, and at 512 or more it is 0, so any input overflows.
        buffer.limit(Math.max(0, TOSTRING_TRUNCATE_HINT - string_builder.length()));
        CoderResult result = decoder.decode(slice, buffer, true);
        if(result.isUnderflow())
            result = decoder.flush(buffer);
        buffer.flip();
        // Anything other than underflow means the output did not fit.
        boolean omitted = !result.isUnderflow();
        while(buffer.hasRemaining())
        {
            // Text stops at the first ISO control character; the limit is pulled back so only the
            // characters before it are kept.
            if(Character.isISOControl(buffer.get()))
            {
                omitted = true;
                buffer.limit(buffer.position() - 1);
                break;
            }
        }
        // Back to the start so append copies from position 0 up to the limit.
        buffer.rewind();
        string_builder.append(buffer);
        if(omitted)
            string_builder.append('\u2026');
        // true tells the caller to stop adding blocks.
        return omitted;
    }

    /**
     * View over [_offset, _offset+_length) of a parent instance: replacements come from the
     * parent's conflicts for that window, shifted by _offset, and edits build a standalone
     * instance over the base slice.
     */
    static class SubRegion extends PartitionedDataSource
        implements IConstantRegionReplacerDataSource, LabeledDataSource
    {        private static final long serialVersionUID = 1198900284451290910L;

        SubRegion(DataSourceInitializer initializer, ConstantRegionReplacerDataSource base, int offset, int length)
        {
            super(initializer, base, offset, length);
        }
        protected List<Replacement> getParentReplacementsAffectingRegion()
        {
            // Parent replacements overlapping the window, still in parent coordinates.
            return getParent().getConflicts(_offset, _length).getConflicts();
        }

        @Override
        public List<Replacement> getReplacements()
        {
            List<Replacement> replacements = getParentReplacementsAffectingRegion();
            return convertParentToSelfReplacements(replacements);
        }

        @Override
        public ConflictListRegion<Replacement> getConflicts(int offset, int length)
        {
            // Offsets are shifted by adding _offset before asking the parent, and the resulting
            // indices are made relative to this window's first parent conflict.
            validateSubRegion(this, offset, length);
            final ConstantRegionReplacerDataSource parent = getParent();
            final ConflictListRegion parent_conflicts = parent.getConflicts(_offset, _length);
            final ConflictListRegion conflicts = parent.getConflicts(offset + _offset, length);
            return new ConflictListRegion<Replacement>(
                conflicts._conflict_start - parent_conflicts._conflict_start,
                conflicts._conflict_end - parent_conflicts._conflict_start)
            {
                @Override
                public List<Replacement> getConflicts()
                {
                    return convertParentToSelfReplacements(conflicts.getConflicts());
                }
            };
        }
        @SuppressWarnings({"unchecked"})
        List<Replacement> convertParentToSelfReplacements(List<Replacement> replacements)
        {
            // Without a shift the parent's list is returned as is; otherwise e.g. _offset 10 turns
            // a parent replacement (14,2) into (4,2).
            if(replacements.isEmpty() || _offset == 0)
                return replacements;
            List<Replacement> new_replacements = new ArrayList<Replacement>(replacements.size());
            for(Replacement replacement : replacements)
            {
                new_replacements.add(new Replacement(replacement._source, replacement._offset - _offset, replacement._length));
            }
            return new_replacements;
        }
        private ConstantRegionReplacerDataSource getParent()
        {
            return (ConstantRegionReplacerDataSource) _parent_source;
        }

        @Override
        public Collection<DataSource> getReferences()
        {
            List<Replacement> replacements = getParentReplacementsAffectingRegion();
            Collection<DataSource> references = new ArrayList<DataSource>(replacements.size() + 1);
            for(Replacement replacement : replacements)
            {
                references.add(replacement._source);
            }
            // The base slice is listed after the replacement sources.
            references.add(getBaseSource());
            return references;
        }

        @Override
        public ConstantDataSource getBaseSource()
        {
            // Computed from the parent on each call.
            return getParent().getBaseSource().getSourceAt(_offset, _length);
        }

        @Override
        public PartitionableDataSource replaceRegion(int offset, int length, DataSource new_source, DataSourceReplacementContext context)
        {
            PartitionableDataSource replacement;
            {//replacements DataSourceInitializer creation scope
                // Builds a standalone instance over the base slice with window-relative
                // replacements, or uses the slice itself when none apply, then applies the edit to
                // it.
                final List<Replacement> replacements = getReplacements();
                final PartitionableDataSource base_replacement;
                if(replacements.isEmpty())
                    base_replacement = getBaseSource();
                else
                    base_replacement = new ConstantRegionReplacerDataSource(DataSourceInitializer.createCopyContext(this),
                                                                            getBaseSource(),
                                                                            replacements.toArray(new Replacement[replacements.size()]));
                replacement = base_replacement.replaceRegion(offset, length, new_source, context);
            }
            // Unlike the outer class, the substitution is recorded unconditionally.
            context.substitueReplacement(this, replacement);
            return replacement;
        }

        public String getLabelForChild(DataSource child)
        {
            // Compared by equals because getBaseSource is recomputed on each call.
            if(child instanceof ConstantDataSource && child.equals(getBaseSource()))
                return TextFactory.getText("Initial_value");
            else
                return null;
        }

        @Override
        public String toString()
        {
            // With no replacements in the window only the base slice is printed.
            if(getParentReplacementsAffectingRegion().isEmpty())
                return getBaseSource().toString();
            return ConstantRegionReplacerDataSource.toString("Block_of_text_with_replaced_regions", this);
        }
    }
    /**
     * Walked in ascending offset order by write and writeRegion; holds at least one entry.
     */
    private final Replacement[] _replacements;
    private final ConstantDataSource _base_source;

    /**
     * Soft cap on toString length in characters, also the initial capacity of its buffers.
     */
    private static final int TOSTRING_TRUNCATE_HINT = 512;
}
