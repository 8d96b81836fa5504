package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Controls the mapping of parameter usage to {@link DataSet DataSets}.  Each instance of this object references parameter fields that are
 * {@link #getValue(ParamID) fetched} from various {@link DataSet}s.  When a parameter field value is used, the manner of selecting which
 * {@link ParameterRow row} is infered from the {@link DataSet#getLifespan() lifespan} of the {@link DataSet} containing 
 * the specified parameter.
 * <p/>
 * A parameter provider object can be reused on different testcases by {@link #advance(String) advancing} through the parameter rows or
 * by clearing tied rows
 * by {@link #finishURL() URL}, {@link #finishWebPage() page}, {@link #finishTestCase() testcase}, or {@link #finishUser() user}.
 *
 * @idea Add support for getting a parameter value for a given row of a
 *   dataset.
 */
public class ParameterProvider {
	
	public static ParameterProvider newEmptyParameterProvider() {
		return new ParameterProvider(new ParameterSetProvider());
	}
		
	public ParameterProvider(ParameterSetProvider provider) {
		_provider = provider; 
		// Every provider gets its own rows from the set provider, while the single-use rows are
		// shared from it.
		_rows_by_lifespan = provider.createRowAccess();

		int count = 0;
		for (ParameterRow[] rows : _rows_by_lifespan) 
			count += rows.length;
		
		// With no reusable rows the single-use map is used as is, without being copied.
		if (count == 0)
			_parameter_rows = provider._single_use_parameters;
		else {
			_parameter_rows = new HashMap<String, ParameterRow>(count + provider._single_use_parameters.size());
			_parameter_rows.putAll(provider._single_use_parameters);
			for (ParameterRow[] rows : _rows_by_lifespan)
				for (int i = 0, nMax = rows.length; i < nMax; ++i) {
					ParameterRow row = rows[i];
					// Rows are keyed by dataset name; a reusable row overrides a single-use row
					// with the same name.
					_parameter_rows.put(row._provider._name,row);
				}
		}
	}
	
	/**
	 * Retrieves the parameter value for the specified parameter.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return the parameter value for the specified parameter.
	 * @throws DatasetExhaustedError if the value is not defined on the given parameter.
	 * @see #getByteValue(ParamID)
	 * @see #getEncodedValue(ParamID)
	 */
	public String getValue(ParamID param_id) throws DatasetExhaustedError
	{return new String(getByteValue(param_id));}
	
	/** Returns a binary representation of the parameter value for the specified parameter.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return a binary representation of the parameter value for the specified parameter.
	 * @throws DatasetExhaustedError if the value is not defined on the given parameter.
	 */
	public byte[] getByteValue(ParamID param_id) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, _listeners);
	}
	
	/** Retrieves an encoded value for the specified parameter.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return a binary representation of the URL-encoded parameter value for the specified parameter.
	 * @throws DatasetExhaustedError if the value is not defined on the given parameter.
	 * @see #getValue(ParamID)
	 * @see #getByteValue(ParamID)
	 */
	public byte[] getEncodedValue(ParamID param_id, URLEncoder encoder) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, param_id.getUrlEncodedTransformation(encoder), _listeners);
	}

	/** Retrieves an encoded value for the specified parameter.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return a binary representation of the URL-encoded parameter value for the specified parameter.
	 * @throws DatasetExhaustedError if the value is not defined on the given parameter.
	 * @see #getEncodedValue(ParamID, URLEncoder)
	 */
	@Deprecated
	public byte[] getEncodedValue(ParamID param_id) throws DatasetExhaustedError
	{return getEncodedValue(param_id, URLEncoder.FORM_URL_ENCODER);}

	/** Retrieves a value appropriate for use as the value of an HTTP "Authorization" header.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return a binary representation of an "Authorization" header value for this parameter
	 * @throws DatasetExhaustedError if the value is not defined on the given parameter.
	 */
	@Deprecated
	public byte[] getAuthorizationValue(ParamID param_id) throws DatasetExhaustedError {
		return getRow(param_id).getValue(param_id, param_id.getAuthorizationTransformer(), _listeners);
	}
	
	private ParameterRow getRow(ParamID param_id) throws MissingParameterException {
		ParameterRow row = _parameter_rows.get(param_id._dataset);
		if (row != null)
			return row;
		// An unknown dataset is reported as a missing parameter, not as null.
		throw new MissingParameterException(param_id);
	}
	
	/**
	 * Returns the number of available rows for a dataset.
	 * 
	 * @param dataset
	 * @return the number of available rows
	 * @throws MissingParameterException if the specified dataset is not used by this provider.
	 */
	public int countAvailableRows(String dataset) throws MissingParameterException {
		ParameterRow row = _parameter_rows.get(dataset);
		if (row != null)
			return row._coordinater.countRemainingRows(); 
		else
			throw new MissingParameterException(new ParamID(dataset, ""));
	}
	
	/** Identifies a dataset whose next row should be used with subsequent invocations of {@link #getValue(ParamID)}.
	 * @param dataset_name The name of the {@link DataSet} whose row should be used with forthcoming parameter requests.
	 * @return true if the row was released, false if the row was already released.
	 * @throws IllegalArgumentException if the dataset is not used by this provider.
	 * @see #countAvailableRows(String)
	 * @see #peekValue(ParamID)
	 */
	public boolean advance(String dataset_name) {
		ParameterRow row = _parameter_rows.get(dataset_name);
		if (row == null)
			throw new IllegalArgumentException(dataset_name);
		
		// Only reusable rows can be released; for any other row this returns false and nothing
		// changes.
		return (row instanceof ReusableParameterRow) && advance((ReusableParameterRow)row);
	}
	
	private boolean advance(ReusableParameterRow row) {
		boolean is_released = row.release();
		if (is_released) {
			for (ParameterProviderListener listener : _listeners) {
				try {
					// Listener failures are logged and skipped so later listeners still hear of
					// the release.
					listener.rowReleased(row._provider._name);
				} catch (RuntimeException e) {
					Debug.log.out("ParameterProvider.advance - error dispatching listener ", e);
				}
			}
		}
		return is_released;
	}
	
	// lifespans start at -1 (user), so the array index is shifted by one
	private void removeParameters(int lifespan) {
		// Lifespans -1 to 2 map to indexes 0 to 3; lifespan 3 rows are single-use and never
		// released here.
		ReusableParameterRow[] rows =_rows_by_lifespan[lifespan+1];
		for (ReusableParameterRow row : rows)
			advance(row);
	}
	
	/**
	 * Marks the current parameter value as the next available value.  All data
	 *   associated with the current URL will be cleared.
	 */
	public void finishURL() {
		// Lifespan 2 is per URL; finishWebPage, finishTestCase and finishUser use 1, 0 and -1.
		removeParameters(DataSet.LIFESPAN_URL);
	}
	
	/**
	 * Marks the current parameter value as the next available value.  All data
	 *   associated with the current WebPage will be cleared.
	 */
	public void finishWebPage() {
		removeParameters(DataSet.LIFESPAN_WP);
	}

	/**
	 * Marks the current parameter value as the next available value.  All data
	 *   associated with the current testcase will be cleared.
	 */
	public void finishTestCase() {
		removeParameters(DataSet.LIFESPAN_BC);
	}
	
	/**
	 * Marks the current parameter value as the next available value.  All data
	 *   associated with the current user will be cleared.
	 */
	public void finishUser() {
		removeParameters(DataSet.LIFESPAN_VU);
	}
	
	public Set<String> getDatasetNames() {
		// A read-only view; changes in the map still show through it.
		return Collections.unmodifiableSet(_parameter_rows.keySet());
	}
	
	public Set<String> getDatasetFieldNames(String dataset_name) {
		Set<String> fields = null;
		// Returns null, not an empty set, when the dataset is unknown.
		ParameterRow row = _parameter_rows.get(dataset_name);
		if (row != null)
			fields = row._provider.getDatasetFields();
		return fields;
	}
	
	/** Retrieves but does not advance the the parameter value for the specified parameter.
	 * @param param_id Identifies the parameter whose value is being retrieved.
	 * @return the parameter value for the specified parameter.
	 * @throws MissingParameterException if the value is not defined on the given parameter.
	 * @see #getValue(ParamID)
	 */
	public byte[] peekValue(ParamID param_id) throws MissingParameterException {
		return getRow(param_id).peekValue(param_id);
	}
	
	/**
	 * @return an object that can be used to create new ParameterProviders over the same datasets and configuration as this object.
	 */
	public ParameterSetProvider getParameterSetProvider() {return _provider;}
	
	public void addListener(ParameterProviderListener listener) {
		if (listener == null)
			throw new NullPointerException("listener");
		// The listener array is replaced, not changed in place, so a loop over the old array in
		// advance is unaffected.
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	
	public void removeListener(ParameterProviderListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}
	//===================================================
	//		private
	//===================================================
	
	private ParameterProviderListener[] _listeners = NO_LISTENERS;  
	static final ParameterProviderListener[] NO_LISTENERS = new ParameterProviderListener[0];

	private final Map<String, ParameterRow> _parameter_rows;
	private final ReusableParameterRow[][] _rows_by_lifespan;
	
	private final ParameterSetProvider _provider;
}
