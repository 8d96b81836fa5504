package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.AbstractStatelessDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/***
 * Common code to produce string representations and support optimization hooks.
 */
public abstract class AbstractConstantDataSource<Implementation extends IDataSourceAssembler>
		extends AbstractStatelessDataSource<Implementation> implements ConstantDataSource<Implementation> {
	public AbstractConstantDataSource(DataSourceInitializer dataSourceMetaData) {
		super(dataSourceMetaData);
	}

	/***
	 * Returns the value as a string, useful for formatting.
	 * 
	 * WARNING: This method should never be used where the string value is to be
	 * used for parsing, since it will not properly handle binary data values.
	 * 
	 * @return The string version of this data source (uses default character
	 *         encoding)
	 */
	@Override
	protected Object getFormatArgument() {
		// Lossy for binary data because undecodable bytes become replacement characters; use it
		// only for display.
		return Charset.defaultCharset().decode(getValue()).toString();
	}

	/***
	 * Creates a region of the data source.
	 *
	 * @param offset Offset to start the new region.
	 * @param length Length for the data range of the region.
	 *
	 * @return A data source that represents the requested region.
	 *
	 * @throws java.lang.IllegalArgumentException Offset or length negative.
	 */

	@Override
	public ConstantDataSource getSourceAt(int offset, int length) {
		validateSubRegion(this, offset, length);

		// A region that covers the whole value returns this source instead of wrapping it.
		if (offset == 0 && length == this.getLength()) {
			return this;
		}

		return new PartitionedConstantDataSource(DataSourceInitializer.createAutomaticContext(), this, offset, length);
	}

	@Override
	public void writeRegion(DataSourceAssembler out, int start, int count) throws OutOfDataError {
		validateSubRegion(this, start, count);

		// Writes straight from the backing array; the range was already checked against getLength.
		out.write(getDecodedValue(), start, count);
	}

	/***
	 * Defers to getDecodedValue().length.
	 */
	@Override
	public int getLength() {
		// Recomputed on every call from getDecodedValue, which subclasses may rebuild each time.
		return getDecodedValue().length;
	}

	/**
	 * Converts the array value to a buffer.
	 */
	@Override
	public ByteBuffer getValue() {
		return ByteBuffer.wrap(getDecodedValue());
	}

	@Override
	public final ConstantDataSource getStartingValue() {
		return this;
	}

	private ConstantRegionReplacerDataSource withRegionReplaced(int offset, int length, DataSource source) {
		validateSubRegion(this, offset, length);

		return new ConstantRegionReplacerDataSource(DataSourceInitializer.createAutomaticContext(),
				this,
				new RegionReplacerDataSource.Replacement(source, offset, length));
	}

	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource value,
			DataSourceReplacementConflictHandler conflictHandler) {
		return withRegionReplaced(offset, length, value);
	}

	@Override
	public PartitionableDataSource replaceRegion(int offset, int length, DataSource value,
			DataSourceReplacementContext meta) {
		// Registers the replacement so later substitutions in the same context point to the new
		// node.
		ConstantRegionReplacerDataSource replacement = withRegionReplaced(offset, length, value);
		meta.substitueReplacement(this, replacement);
		return replacement;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AbstractConstantDataSource)) {
			return false;
		}
		AbstractConstantDataSource<?> test = (AbstractConstantDataSource<?>) obj;
		// ByteBuffer equality compares the remaining bytes, so any two constants with the same
		// content are equal whatever their class.
		return this.getValue().equals(test.getValue());
	}

	@Override
	public int hashCode() {
		// Mixes in a fixed class-name hash, so content-equal constants of different subclasses
		// still hash the same.
		return ConstantDataSource.class.getName().hashCode() ^ getValue().hashCode();
	}

	@Override
	public String toString() {
		return TextFactory.getText("Value") + " " + getFormatArgument();
	}

	private static final long serialVersionUID = 999723487084189798L;

}
