package com.aldelix.param;

import com.aldelix.model.Set;
import com.aldelix.util.DebugProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents the current set to parameters that shall be sampled when the
 * scenario is run.
 * 
 *  @idea iterator_numbers and counts probably won't work in a multi-threaded
 *   environment.  It could be made to work in a single-authority multi-browser environment though.
 */
public class SetParameters extends Set implements Serializable {
	/**
	 * Remove all the datasets from this parameter set.
	 */
	@Override
	public synchronized void removeAll() {
		super.removeAll();
	}

	/**
	 * Gets the dataset by name.
	 * 
	 * @param dataset_name
	 *                The name of the dataset to retrieve.
	 * @return The dataset found with the given name, or null if not found.
	 */
	public synchronized DataSet getDataSet(String dataset_name) {
		// A null name never matches, even a dataset whose name is null.
		if (dataset_name == null)
			return null;
		
		int count = size();
		for (int i = 0; i < count; i++) {
			DataSet dataset = (DataSet) elementAt(i);

			if (dataset != null && dataset_name.equals(dataset.getName()))
				return dataset;
		}

		//  Not found.

		return null;
	}

	/**
	 * Gets an enumeration of the datasets in this parameters.
	 * 
	 * @return The datasets in this parameter set, as an <code>Enumeration</code>
	 */
	public Enumeration getDataSets() {
		return elements();
	}

	/**
	 * Creates provider objects, each using a subsection of the the data for the
	 * datasets in this set.
	 * 
	 * @param countProviders the isolation level for the dataset.  This number
	 *    of providers will be constructed, each with a different subset of the
	 *    total dataset row counts.
 
	 * @return An array of <code>ParameterSetProvider</code> objects, one for
	 *    each isolation level.  
	 */

	public ParameterSetProvider[] createProviders(int countProviders) {
		// The datasets are read at call time; later additions do not reach providers already made.
		return ParameterSetProvider.createProviders(Arrays.asList(getDataSetArray()),countProviders);
	}
	
	private DataSet[] getDataSetArray()
	{
		DataSet [] dataSets = new DataSet[size()];
		for (int i=0; i < dataSets.length;i++)
			dataSets[i] = (DataSet) elementAt(i);
		return dataSets;
	}
	/**
	 * Returns the default dataset name for the next dataset to be added.
	 * 
	 * @return the first name of the form "DataSet" followed by a number that is not yet used
	 */
	public String getNextDataSetName() {
		// Names are tried from "DataSet1" upward; the first free one is returned, so gaps are
		// filled first.
		int counter = 1;
		for (;;) {
			// Generate the DataSetName
			String name = "DataSet" + counter;

			Object dataset = getDataSet(name);

			if (dataset == null) {
				// It doesn't exist yet, it is safe to use this name
				return name;
			} else {
				// Increase the counter
				counter++;
			}
		}
	}

	/**
	 * Add the dataset object to this set.
	 * 
	 * @param dataset
	 *                The dataset to add to this set.
	 */
	public void addParameters(DataSet dataset) {
		addElement(dataset);
	}

	/**
	 * Remove the dataset object from this set.
	 * 
	 * @param dataset
	 *                The dataset to remove.
	 */
	public void removeParameters(DataSet dataset) {
		removeElement(dataset);
	}

	/**
	 * Return a unique identifier for this parameter
	 * 
	 * @param dataset_name
	 * @param field_name
	 * @return the identifier, or null if the dataset is not in this set
	 */
	public ParamID getParamID(String dataset_name, String field_name) {

		DataSet ds = getDataSet(dataset_name);
		if (ds == null) {
			return null;
		}
		// Returns null when the dataset is not in this set, not an error.
		return ds.getParamID(field_name);
	}

	/** Saved iterator numbers. */
	private Hashtable _hashIterators = new Hashtable();








	 public static boolean _debug_upgrade = DebugProperties.getDebugState("SetParameters.upgrade"); //$NON-NLS-1$



	static final long serialVersionUID = -6643778667871346801L;

}
