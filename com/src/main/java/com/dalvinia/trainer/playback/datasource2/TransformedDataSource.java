/*
 * Writes the bytes of a child source after passing them through a Transform. The child's value is
 * read through DataSourceAssembler.getValue, then transformed, and the result goes to the
 * assembler. Equality and hashing depend on the transform and the child, so two instances with the
 * same pair are interchangeable.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.util.Collection;
import java.util.Collections;

public class TransformedDataSource<Implementation extends IDataSourceAssembler>
extends AbstractCompoundDataSource<Implementation>
implements DataSource<Implementation>
{
    private final DataSource<Implementation> _source;
    private final Transform _transform;
    private static final long serialVersionUID = 1779966202417767016L;

    public TransformedDataSource(
        DataSourceInitializer context,
        DataSource source,
        Transform transform)
    {
        super(context);
        _source = source;
        _transform = transform;
    }

    @Override
    public void write(Implementation impl)
    throws OutOfDataError
    {
        try {
            // Obtains the child's assembled bytes, then transforms them. The transform never sees
            // the child's raw value in any other form.
            impl.getAssembler().write(_transform.transform(DataSourceAssembler.getValue(impl, _source)));
        } catch (TransformationException e) {
            // A failed transform surfaces as OutOfDataError carrying the original exception as its
            // cause.
            final OutOfDataError error = new OutOfDataError(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    @Override
    protected DataSource<Implementation> wrapChildReplacements(
        DataSourceReplacementContext replacement)
    {
        DataSource<Implementation> source = _source.replaceReferences(replacement);
        // An unchanged child keeps this instance. A removed child removes this source too, by
        // returning null.
        if (source == _source) return this;
        if (source == null) return null;
        return new TransformedDataSource<Implementation>(
            DataSourceInitializer.createCopyContext(this),
            source,
            _transform);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.<DataSource<Implementation>>singleton(_source);
    }

    public Transform getTransformation ()
    {
        return _transform;
    }

    public DataSource getTransformedSource ()
    {
        return _source;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == null)
            return false;
        if (o == this)
            return true;
        // Exact class match, so a subclass instance never equals a base instance.
        if (o.getClass() != this.getClass())
            return false;
        final TransformedDataSource<?> other = (TransformedDataSource<?>) o;
        return _transform.equals(other._transform)
            && _source.equals(other._source);
    }

    @Override
    public int hashCode ()
    {
        // Rotating the transform and source hashes by different amounts keeps their contributions
        // from cancelling in the XOR when both are equal.
        return this.getClass().getName().hashCode()
            ^ Integer.rotateLeft(_transform.hashCode(), 1)
            ^ Integer.rotateLeft(_source.hashCode(), 2);
    }

    @Override
    public String toString()
    {
        return TextFactory.getText(
            "TransformedDataSource.description",
            new Object[] { _transform.getName(), _source });
    }

}
