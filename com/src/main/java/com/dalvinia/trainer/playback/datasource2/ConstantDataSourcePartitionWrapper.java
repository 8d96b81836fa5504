/*
 * Presents a region of a parent constant source as a constant source; the parent, offset and
 * length are held by the PartitionedConstantDataSource base. wrap returns the parent itself when
 * the region covers all of it. Sub-regions become plain partitions of this wrapper, and replacing
 * a region wraps this in a ConstantRegionReplacerDataSource recorded in the replacement context.
 * On deserialization, readResolve swaps in an IndependantConstantRegion when the parent is an
 * AbstractConstantDataSource.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;
import java.util.Collections;

/**
 * Adapter to add Constant Source capabilities for a partition of the source.
 */
@Deprecated
public class ConstantDataSourcePartitionWrapper extends PartitionedConstantDataSource {
    // Meant only to be used within the datasource2 package
    ConstantDataSourcePartitionWrapper(DataSourceInitializer initializer, ConstantDataSource parent, int start, int length) {
        super(initializer, parent, start, length);
    }

    @Override
    public ConstantDataSource getSourceAt(int start, int length) {
        // Bounds are validated before the whole-region shortcut, so invalid ranges fail either
        // way.
        validateSubRegion(this, start, length);
        if (start == 0 && length == _length) {
            // if want the whole region, return the whole region.
            return this;
        }
        // The new partition's parent is this wrapper, so start is relative to this region, not to
        // the original parent.
        return new PartitionedConstantDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Automatic), this, start, length);
    }

    @Override
    public PartitionableDataSource replaceRegion(int start, int length, DataSource value, DataSourceReplacementContext context) {
        validateSubRegion(this, start, length);

        ConstantRegionReplacerDataSource result = new ConstantRegionReplacerDataSource(DataSourceInitializer.createAutomaticContext(),
                this,
                new RegionReplacerDataSource.Replacement(value, start, length));
        // Records that this source is superseded by result, then also returns result directly.
        context.substitueReplacement(this, result);
        return result;
    }
    private static final long serialVersionUID = 3937722350571360386L;

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext context) {
        // Only the parent can change; the rebuild keeps the same offset and length, and the new
        // parent must be a ConstantDataSource or the cast fails.
        DataSource newParentSource = _parent_source.replaceReferences(context);
        if (newParentSource == _parent_source) {
            return this;
        }

        return new ConstantDataSourcePartitionWrapper(DataSourceInitializer.createCopyContext(this),
                (ConstantDataSource) newParentSource, _offset, _length);
    }

    @Override
    public Collection<DataSource> getReferences() {
        // Reports no references, although wrapChildReplacements still follows the parent.
        return Collections.emptySet();
    }

    public static ConstantDataSource wrap(DataSourceInitializer initializer, ConstantDataSource source, int start, int length) {
        // With a 10-byte source, start 0 and length 10 return the source unchanged, and any
        // smaller region gets a wrapper.
        if (start == 0 && length == source.getLength()) {
            return source;
        }
        return new ConstantDataSourcePartitionWrapper(initializer,
                source, start, length);
    }

    @Override
    public ConstantDataSource getStartingValue() {
        return this;
    }

    /**
     * Serialization hook: the object read from the stream is replaced by an
     * IndependantConstantRegion over the same parent, offset and length when the parent is an
     * AbstractConstantDataSource.
     */
    private Object readResolve() {
        if (_parent_source instanceof AbstractConstantDataSource) {
            return new IndependantConstantRegion(DataSourceInitializer.createCopyContext(this),
                    (AbstractConstantDataSource) _parent_source, _offset, _length);
        }
        return this;
    }
}
