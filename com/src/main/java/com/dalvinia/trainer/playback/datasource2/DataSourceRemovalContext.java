package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

/**
 * Context of a data source removal: holds the recorded request and lazily created
 * initializers for recorded and automatic values.
 */
public class DataSourceRemovalContext {
	private final HttpRequest _request;

	/**
	 * Creates removal context with a request as a cause of removal.
	 */
	public DataSourceRemovalContext(final HttpRequest request) {
		if (request == null) throw new NullPointerException("request");
		this._request = request; 
	}
	
	/**
	 * Returns null for any field that is not an HTTP request field.
	 */
	public static DataSourceRemovalContext fromFieldFacade(final FieldFacade field) {
		if (field instanceof HttpRequestFieldFacade)
			return new DataSourceRemovalContext(((HttpRequestFieldFacade) field).getMessage());
		return null;
	}
	
	public HttpRequest getRecordedRequest() {
		return this._request;
	}
	
	private DataSourceInitializer _recorded_value_initializer;
	private DataSourceInitializer _auto_value_initializer;
	
	/**
	 * Created on first use and reused afterwards, so every recorded value in one removal shares
	 * one initializer.
	 */
	public DataSourceInitializer getRecordedValueInitializer() {
		if (this._recorded_value_initializer == null)
			this._recorded_value_initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		
		return this._recorded_value_initializer;
	}
	
	public DataSourceInitializer getAutomatedDataSourceInitializer() {
		if (this._auto_value_initializer == null)
			this._auto_value_initializer = DataSourceInitializer.createAutomaticContext();
		return this._auto_value_initializer;
	}
} // class DataSourceRemovalContext
