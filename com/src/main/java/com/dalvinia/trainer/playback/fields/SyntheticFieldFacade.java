/*
 * Provides a field facade that has no FieldData and is backed directly by a DataSource, optionally
 * together with the raw bytes the value came from. createBinaryRoot builds a root from a byte
 * array with a Recorded source and returns its binary form. createInsertedFieldFacade attaches a
 * facade for an inserted value under an existing parent. Writes go through a
 * DataSourceReplacementContext, whose replacements are applied to this facade and then passed up
 * the parent chain.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;

public class SyntheticFieldFacade
    extends BaseFieldFacade
{
    /**
     * Stays null until setTypes is called, and getTypes returns it as is.
     */
    private Collection _types;
    private DataSource _value;
    /**
     * Set only when bytes were supplied; without them convertToBinaryField returns null.
     */
    private ByteBuffer _binary_value;

    private SyntheticFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String name, byte[] binary_value, DataSource value)
    {
        super(parent, uid, name);

        _value = value;

        if (binary_value != null) {
            // ByteBuffer.wrap shares the array rather than copying it.
            _binary_value = ByteBuffer.wrap(binary_value, 0, binary_value.length);
        }
    }

    public static BaseBinaryFieldFacade createBinaryRoot(byte[] value)
    {
        return new SyntheticFieldFacade(null, new FieldFacadeRelativeUID("binary-root"), "root", value, new ByteArrayDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), value)).asBinaryField();
    }

    public static SyntheticFieldFacade createInsertedFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, DataSource value)
    {
        // The uid's value doubles as the display name, and no bytes are kept, so this facade has
        // no binary form.
        return new SyntheticFieldFacade(parent, uid, uid.getValue(), null, value);
    }

    @Override
    public FieldData getField()
    {
        return null;
    }

    @Override
    public DataSource getCurrentSource(boolean allow_empty)
    {
        return _value;
    }

    @Override
    public DataSource getRecordedSource()
    {
        // The recorded and current sources are the same object here, since getCurrentSource
        // ignores its flag.
        return getCurrentSource(true);
    }

    @Override
    public void setSource(DataSource new_source, boolean allow_empty, DataSourceReplacementConflictHandler conflict_handler)
    {
        DataSourceReplacementContext replace_context = new DataSourceReplacementContext(conflict_handler);

        // The current value is offered as the source to replace, and the resulting replacements
        // are applied from this facade upward.
        replace_context.suggestReplacement(_value, new_source);
        applyReplacements(replace_context);
    }

    @Override
    public String getStringValue()
    {
        return _value.toString();
    }

    @Override
    protected void applyReplacements(DataSourceReplacementContext replacements)
    {
        _value = _value.replaceReferences(replacements);

        if (_parent != null) {
            // Passing the same context to the parent lets ancestors that refer to the old source
            // pick up the replacement as well.
            _parent.applyReplacements(replacements);
        }
    }

    @Override
    protected BaseBinaryFieldFacade convertToBinaryField()
    {
        if (_binary_value == null) {
            return null;
        }

        {
            BaseBinaryValueFieldData binary = new BaseBinaryValueFieldData(_binary_value);

            return new BaseBinaryFieldFacade(this, new FieldFacadeRelativeUID("binary"), null, binary)
            {
                @Override
                protected DatasourceLookupResult lookupCurrentSource()
                {
                    // _value is read on each lookup, so after setSource the binary view follows
                    // the new value, while the length stays the byte count of the original array.
                    if (SyntheticFieldFacade.this._value instanceof PartitionableDataSource) {
                        return new PartitionedDatasourceLookupResult((PartitionableDataSource) SyntheticFieldFacade.this._value, 0, SyntheticFieldFacade.this._binary_value.limit(), binary);
                    }
                    else {
                        return new LeafDatasourceLookupResult(SyntheticFieldFacade.this._value, binary);
                    }
                }
            };

        }
    }

    public void setTypes(Collection<FieldType> types)
    {
        // Copies into a HashSet, so duplicates collapse and later changes to the argument do not
        // show here.
        _types = new HashSet<FieldType>(types);
    }

    @Override
    public Collection<FieldType> getTypes()
    {
        return _types;
    }
}
