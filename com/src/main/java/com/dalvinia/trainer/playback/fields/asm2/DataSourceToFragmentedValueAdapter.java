/*
 * Rebuilds a field value from constant byte pieces, putting the adapted source between each
 * neighbouring pair of pieces, and returns the result as one concatenated source.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DataSourceToFragmentedValueAdapter extends DataSourceValueAdapter {

	/**
	 * The list must be non-empty, because adapt reads the first element without checking.
	 */
	DataSourceToFragmentedValueAdapter(List<byte[]> wrappers) {
		if(wrappers.isEmpty())
			throw new IllegalArgumentException("no wrappers");
		_wrappers = wrappers;
	}

	@Override
	public DataSource adapt(DataSource src) {
		List<DataSource> pieces = new ArrayList<DataSource>(_wrappers.size()*2);
		DataSourceInitializer dsi = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		Iterator<byte[]> witer = _wrappers.iterator();
		addConstant(dsi, witer.next(), pieces);
		// With n wrappers the source appears n-1 times. For example, wrappers "a=", "&b=", "" give
		// "a=", src, "&b=", src.
		while(witer.hasNext()) {
			pieces.add(src);
			addConstant(dsi, witer.next(), pieces);
		}
		return new ConcatenatingDataSource(dsi, pieces);
	}

	private static void addConstant(DataSourceInitializer dsi, byte[] val, List<DataSource> pieces) {
		// Empty constants are dropped because they add nothing to the concatenation.
		if(val.length == 0)
			return;
		pieces.add(new ByteArrayDataSource(dsi,val));
	}

	private final List<byte[]> _wrappers;
}
