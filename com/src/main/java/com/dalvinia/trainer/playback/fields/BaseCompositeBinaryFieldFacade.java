/*
 * A binary field facade whose data is already parsed into a composite, so converting it to a
 * composite returns itself. When values are written, its encoding step can add a transform that
 * covers the whole field.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

public abstract class BaseCompositeBinaryFieldFacade
			extends BaseBinaryFieldFacade
			implements CompositeFieldFacade
{
	public BaseCompositeBinaryFieldFacade(
						BaseFieldFacade parent,
						FieldFacadeRelativeUID local_id,
						String name,
						ParsedCompositeFieldData<?> data)
	{
		super(parent, local_id, name, data);
	}

	@Override
	protected final CompositeFieldFacade asCompositeField()
	{ return this; }

	@Override
	protected final CompositeFieldFacade convertToComposite()
	{ return this; }

	private ParsedCompositeFieldData<?> getCompositeFieldData()
	{
		return (ParsedCompositeFieldData<?>) getField();
	}

	@Override
	protected DataSource configureEncoding(DataSource datasource)
	{
		// The per-field encoding is applied first. If the composite data has a whole-field
		// sanitizing transform, that transform wraps the result as the outermost layer. When there
		// is none, the result passes through unchanged.
		DataSource result = super.configureEncoding(datasource);
		SanitizingTransform encoding = getCompositeFieldData().getWholeFieldEncoding();
		if (encoding == null)
			return result;
		return new TransformedDataSource<>(
				DataSourceInitializer.createAutomaticContext(),
				result,
				encoding);
	}

}
