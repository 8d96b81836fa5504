/*
 * Picks which source of a field feeds a computation. The same canonicalization and signing code
 * can then be checked against recorded values or run against the field's configured source.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.FieldFacade;

enum DatasourceSelector
{
	CONFIGURED
	{
		@Override
		public DataSource<Http> getSource(FieldFacade field, boolean body)
		{
			return field.getCurrentSource(body);
		}
	},
	/**
	 * Ignores the body flag and always returns the field's recorded source.
	 */
	RECORDED
	{
		@Override
		public DataSource<Http> getSource(FieldFacade field, boolean body)
		{
			return field.getRecordedSource();
		}
	};
	
	public abstract DataSource<Http> getSource(FieldFacade field, boolean body);
}
