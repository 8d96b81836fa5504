/*
 * Walks combinations of rows across the datasets that a data source draws on, and hands each
 * combination to a listener. estimateValues gathers the referenced dataset parameter sources and
 * loads each named dataset once from the repository. It then builds permutable copies of the
 * non-empty ones and installs them as the parameter provider of a fresh user state behind a single
 * assembler. The private estimate method recurses one dataset per level, resetting the assembler
 * and advancing that dataset by name after each inner pass.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.dalvinia.net.http.UserState;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceValueEstimator {

  public DataSourceValueEstimator(final Repository repo) {
    if (null == repo) {
      throw new NullPointerException("repo");
    }

    _repo = repo;
  }

  /**
   * Builds a new DataSet from the original's name, field names and values, and marks it reusable
   * and sharable, so the provider advances this object rather than the one the repository
   * returned.
   */
  private static DataSet replicateAsPermutable(final DataSet original) {
    final DataSet permutation = new DataSet(original.getName(), original.getFieldNames(), original.peekValues());
    permutation.setReusable(true);
    permutation.setSharable(true);
    return permutation;
  }

  /**
   * Keyed by dataset name, so sources sharing a dataset load it once; names the repository cannot
   * resolve are dropped, so the result can be smaller than the source count.
   */
  private Collection<DataSet> getDataSets(final Collection<DatasetParameterSource> sources) {
    final Map<String, DataSet> dataset_set = new HashMap<String, DataSet>();
    for (final DatasetParameterSource source : sources) {
      final String dataset_name = source.getParamID().getDataset();
      if (dataset_set.containsKey(dataset_name)) {
        continue;
      }

      final DataSet corpus = _repo.getDataset(dataset_name);
      if (null == corpus) { // a reference to a dataset that no longer exists
        continue;
      }

      dataset_set.put(dataset_name, corpus);
    }

    return dataset_set.values();
  }

  public void estimateValues(final DataSource data_source, final ValueEnumerationListener estimation_listener) throws OutOfDataError {
    final Collection<DatasetParameterSource> sources = DataSourceAnalyzer.findReferencedDataSourcesOfType(data_source, DatasetParameterSource.class);

    final Collection<DataSet> datasets = getDataSets(sources);
    final List<DataSet> permutation_datasets = new ArrayList<DataSet>(datasets.size());
    for (final DataSet corpus : datasets) {
      // Empty datasets are left out because estimate would loop zero times for them, and the
      // listener would then never be called at all.
      if (corpus.getNumberRows() > 0) {
        permutation_datasets.add(replicateAsPermutable(corpus));
      }
    }

    /**
     * Now attach a parameter provider.
     */
    final UserState user_state = UserState.createUnextractableState();
    // The provider is built from the permutable copies, not the original datasets. Advancing is
    // done by name.
    user_state.setParameterProvider(new ParameterProvider(new ParameterSetProvider(permutation_datasets, false /* usePreviousDataset */)));

    final DataSourceAssembler assembler = new DataSourceAssembler(user_state);

    /**
     * Recurse through all permutations.
     */
    estimate(assembler, data_source, permutation_datasets, estimation_listener);
  }

  /**
   * Recurses on the first dataset and a tail view of the list, and an empty list gives exactly one
   * listener call. For datasets of 2 and 3 rows whose advances all succeed, the outer loop runs
   * twice and each inner pass calls tryValue three times, giving six calls.
   */
  private void estimate(final DataSourceAssembler assembler, final DataSource data_source, final List<DataSet> datasets_in_order, final ValueEnumerationListener estimation_listener) throws OutOfDataError {
    /**
     * Walk the list of datasets, one level of recursion per dataset.
     */
    if (datasets_in_order.isEmpty()) {
      /**
       * Generate the permutation and return.
       */
      estimation_listener.tryValue(assembler, data_source);
      return;
    }

    final DataSet primary_dataset = datasets_in_order.get(0);
    final List<DataSet> remainder_order = datasets_in_order.subList(1, datasets_in_order.size());

    // now loop over the rows
    for (int remaining_rows = primary_dataset.getNumberRows(); remaining_rows > 0; remaining_rows--) {

      estimate(assembler, data_source, remainder_order, estimation_listener);
      assembler.reset();

      /**
       * Advance the dataset in our user state and continue.
       */
      final boolean success = assembler.getContextualUserState().dubiousGetBackingUserState().getParameterProvider().advance(primary_dataset.getName());

      /**
       * Did we just exhaust our options?
       */
      if (!success) {
        // A false advance ends this level early even if the row count has not run out; the
        // caller's loop then goes on with its own next row.
        break;
      }
    }
  }

  public interface ValueEnumerationListener {

    public void tryValue(final DataSourceAssembler assembler, final DataSource value) throws OutOfDataError;
  }

  private final Repository _repo;

} /* DataSourceValueEstimator */
