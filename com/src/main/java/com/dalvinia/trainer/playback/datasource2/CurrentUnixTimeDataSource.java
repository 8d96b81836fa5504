/*
 * Writes the current wall-clock time into the assembler on every write, as decimal milliseconds
 * since the Unix epoch, and keeps no state of its own.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;

/**
 * Datasource that provides the current unix time in milliseconds.
 *
 * @param <Implementation>
 */
public class CurrentUnixTimeDataSource<Implementation extends IDataSourceAssembler> extends AbstractDataSource<Implementation> implements Serializable {
	private static final long serialVersionUID = 8666899838718728603L;

	public CurrentUnixTimeDataSource(DataSourceInitializer info) {
		super(info);
	}

	@Override
	public void write(Implementation out) throws OutOfDataError {
		String curtime = Long.toString(System.currentTimeMillis());
		
		// The clock is read afresh on each call, so repeated writes give different values; the
		// digits are encoded with the platform default charset.
		out.getAssembler().write(curtime.getBytes());
	}
	
	public String toString() {
		return TextFactory.getText("CurrentUnixTimeDataSource.name");
	}
}
