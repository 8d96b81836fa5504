/*
 * Builds the row sources that ParameterProvider objects draw dataset values from. Each dataset
 * gets a coordinater paired with a row provider. Single-use datasets go straight into a map of
 * ParameterRow objects, which every ParameterProvider built from this object puts into its own map
 * as they are. Datasets with a reusable lifespan are kept as factories grouped by lifespan, which
 * createRowAccess turns into new rows for each ParameterProvider. createIndependantCopy clones
 * every coordinater so that the copy allocates rows apart from the original.
 */
package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility for creating {@link ParameterProvider} objects that contain various parameters over various data sets.  This class is
 * useful for creating the providers associated with various users of a testcase. 
 */
public class ParameterSetProvider implements Serializable {
	
	/**
	 * The same row objects, and so the same coordinaters, serve every ParameterProvider made from
	 * this object.
	 */
	final Map<String, ParameterRow> _single_use_parameters;
	/**
	 * Indexed by lifespan + 1; each slot holds an array, empty when no dataset has that lifespan.
	 */
	private final ParamRowFactory[][] _rowfactories;

	
	/** Constructs a new <code>ParameterSetProvider</code> over the given data sets.
	 * @see #createProviders(Collection, int)
	 */
	public ParameterSetProvider(DataSet... dataSets) {
		// Turns value caching off.
		this(Arrays.asList(dataSets), false);
	}
	
	/** Constructs a new <code>ParameterSetProvider</code> over the given data sets.
	 * @see #createProviders(Collection, int)
	 */
	public ParameterSetProvider(Collection<DataSet> dataSets, boolean cache_values) {
		// Index 0 of a single provider, so any split keeps every row.
		this(dataSets, 0, 1, cache_values);
	}

	private ParameterSetProvider(Collection<DataSet> dataSets, int index, int countParameterProviders, boolean cache_values) {
		// one list per reusable lifespan, indexed by lifespan + 1
		@SuppressWarnings("unchecked")
		List<ParamRowFactory>[] rowfactories = (List<ParamRowFactory>[])new List[4];
		Map<String,ParameterRow> single_use_parameters = null;
		for (DataSet dataSet : dataSets) {
			int firstRowIndex = 0;
			int numRows = dataSet.getNumberRows();
			if (!dataSet.isReusable() || !dataSet.isSharable()) {
				// Datasets that are not both reusable and sharable are split into contiguous
				// slices. For 10 rows and 3 providers, rem is 1: index 0 gets rows 0 to 3, index 1
				// rows 4 to 6, and index 2 rows 7 to 9.
				int rem = numRows % countParameterProviders;  //the first rem providers get an extra row
				numRows /= countParameterProviders;
				if (index < rem) //extra rows are currently needed
					++numRows;	
				firstRowIndex = index * numRows;
				if (index >= rem)
					firstRowIndex += rem;
			}			
			// The coordinater counts rows from 0 to numRows; only the provider gets firstRowIndex.
			DatasetRowCoordinater coordinater = DatasetRowCoordinater.createProvider(dataSet, 0, numRows);
			DatasetRowProvider provider =  (cache_values && dataSet.isReusable()) ? 
					new CachingDatasetRowProvider(dataSet, firstRowIndex, numRows) :
					new DatasetRowProvider(dataSet, firstRowIndex, numRows);
			
			if (dataSet.getLifespan() == DataSet.LIFESPAN_SINGLE) {
				if (single_use_parameters == null)
					single_use_parameters = new HashMap<String, ParameterRow>(dataSets.size());
				single_use_parameters.put(dataSet.getName(), new ParameterRow(coordinater, provider));
			} else {
				List<ParamRowFactory> lifespanParameters = rowfactories[dataSet.getLifespan()+1];
				if (lifespanParameters == null) {
					lifespanParameters = new ArrayList<ParamRowFactory>();
					rowfactories[dataSet.getLifespan()+1] = lifespanParameters;
				}
				lifespanParameters.add(new ParamRowFactory(coordinater, provider));
			}
		}
		if (single_use_parameters == null)
			_single_use_parameters = Collections.emptyMap();
		else
			_single_use_parameters = Collections.unmodifiableMap(single_use_parameters);
		
		_rowfactories = new ParamRowFactory[rowfactories.length][];
		for (int i = rowfactories.length-1; i >= 0; --i) {
			ParamRowFactory[] xlated = NO_FACTORIES;
			List<ParamRowFactory> lifespan_factories = rowfactories[i];
			if (lifespan_factories != null) {
				// Passing the shared zero-length array makes toArray return a new ParamRowFactory
				// array of the list's size.
				xlated = lifespan_factories.toArray(xlated);
			}
			_rowfactories[i] = xlated;
		}
	}
	
	private ParameterSetProvider(Map<String,ParameterRow> single, ParamRowFactory[][] others) {
		if (single == null)
			throw new NullPointerException("singleuse");
		_single_use_parameters = single;
		// Must match the four lifespan slots built by the other constructor.
		if (others.length != 4)
			throw new IllegalArgumentException("Invalid lifespan specification "  + others.length);
		_rowfactories = others;
	}

	/**
	 * Creates an array representation of the lifespan row access info.
	 * 
	 * @return An array with one sub-array per reusable lifespan.
	 */
	ReusableParameterRow[][] createRowAccess() {
		// Each call makes new row objects, but rows from the same factory share its coordinater
		// and provider across every ParameterProvider.
		ReusableParameterRow[][] access_rows = new ReusableParameterRow[_rowfactories.length][];
		for (int i=access_rows.length-1; i >= 0; --i) {
			ParamRowFactory[] listed = _rowfactories[i];
			if (listed.length == 0)
				access_rows[i] = NO_PARAMETERS;
			else {
				access_rows[i] = new ReusableParameterRow[listed.length];
				for (int j=listed.length-1; j >= 0; --j) {
					access_rows[i][j] =  listed[j].createRow();
				}
			}
		}
		return access_rows;
	}
	
	public ParameterSetProvider createIndependantCopy() {
		Map<String,ParameterRow> single_use;
		// An empty map is reused because it is unmodifiable.
		if (_single_use_parameters.isEmpty())
			single_use = _single_use_parameters;
		else {
			single_use = new HashMap<String,ParameterRow>(_single_use_parameters);
			for (Map.Entry<String,ParameterRow> entry : single_use.entrySet()) {
				ParameterRow orig = entry.getValue();
				// Cloning the coordinater gives the copy its own allocation state while the
				// provider is shared.
				entry.setValue(new ParameterRow((DatasetRowCoordinater)orig._coordinater.clone(), orig._provider));
			}
			single_use = Collections.unmodifiableMap(single_use);
		}
		
		ParamRowFactory[][] others = new ParamRowFactory[_rowfactories.length][];
		for (int i = others.length-1; i >= 0; --i) {
			ParamRowFactory[] copy = new ParamRowFactory[_rowfactories[i].length];
			for (int j = copy.length-1; j >= 0; --j) {
				ParamRowFactory pj = _rowfactories[i][j];
				copy[j] = new ParamRowFactory((DatasetRowCoordinater)pj._coordinater.clone(), pj._provider);
			}
			others[i] = copy;
		}
		return new ParameterSetProvider(single_use, others);
	}
	
	/**
	 * Provider i gets slice i of each split dataset and caches values for reusable datasets; a
	 * count of zero returns an empty array without building any.
	 */
	public static ParameterSetProvider[] createProviders(Collection<DataSet> datasets, int countParameterProviders) {
		ParameterSetProvider[] rtn = new ParameterSetProvider[countParameterProviders];
		for (int i=0; i < rtn.length; ++i) {
			rtn[i] = new ParameterSetProvider(datasets, i, countParameterProviders, true);
		}
		return rtn;
	}
	
	private static class ParamRowFactory implements Serializable {
		final DatasetRowCoordinater _coordinater;
		final DatasetRowProvider _provider;
		
		ParamRowFactory(DatasetRowCoordinater coordinater, DatasetRowProvider provider) {
			_coordinater = coordinater;
			_provider = provider;
		}
		
		/**
		 * Picks the row class from the provider type: a CachingDatasetRowProvider yields a
		 * ReusableParameterRow and any other provider yields a CachingParameterRow.
		 */
		ReusableParameterRow createRow() {
			return (_provider instanceof CachingDatasetRowProvider) ?
					new ReusableParameterRow(_coordinater, _provider) :
					new CachingParameterRow(_coordinater, _provider);
		}
		
		private static final long serialVersionUID = -6208385843313864659L;
	}

	private static final ParamRowFactory[] NO_FACTORIES = new ParamRowFactory[0];
	private static final ReusableParameterRow[] NO_PARAMETERS = new ReusableParameterRow[0];
	
	private static final long serialVersionUID = 8937425642740500804L;

}
