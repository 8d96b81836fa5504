package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds one replacement pass: an identity map from original sources to their replacements, a
 * filter that proposes replacements, and a conflict handler. Sources are matched by reference, not
 * by equals.
 */
public class DataSourceReplacementContext<Implementation> {

  public DataSourceReplacementContext() {
    this(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
  }

  public DataSourceReplacementContext(final DataSourceReplacementConflictHandler conflict_handler) {
    this(NO_FILTRATION, conflict_handler, null);
  }

  /**
   * Filter and handler must not be null. The removal context may be null, but then
   * getRemovalContext throws.
   */
  public DataSourceReplacementContext(final ReplacementFilter<Implementation> replacement_rule, final DataSourceReplacementConflictHandler conflict_handler, final DataSourceRemovalContext removal_context) {

    if (null == replacement_rule) {
      throw new NullPointerException("replacement filter");
    }
    _replacement_rule = replacement_rule;

    if (null == conflict_handler) {
      throw new NullPointerException("handler");
    }
    _conflict_handler = conflict_handler;
    _removal_context = removal_context;
  }

  public interface ReplacementFilter<Implementation> {

    /**
     * Allow the caller to either substitute an alternate value, or deal with conflicts.
     *
     * @param test_value
     *
     * @param replacement_context
     *
     * @return the replacement value, or null to remove the value.
     */
    public DataSource<Implementation> map(final DataSource<Implementation> test_value, final DataSourceReplacementContext<Implementation> replacement_context);
  } /* replacement rule */

  /**
   * Identity filter that proposes no change, so only recorded replacements take effect.
   */
  public static final ReplacementFilter NO_FILTRATION = new ReplacementFilter() {
    @Override
    public DataSource map(final DataSource test_value, final DataSourceReplacementContext replacement_context) {
      return test_value;
    }

  };

  /**
   * Remove any source whose owner is a strict prefix of the given field facade id.
   *
   * @param field_facade_local_id
   * @return a filter that maps such sources to null
   */
  public static final ReplacementFilter removeIfOwnedByParent(final String field_facade_local_id) {
    return new ReplacementFilter() {
      @Override
      public DataSource map(final DataSource test_value, final DataSourceReplacementContext replacement_context) {
        final String owner = DataSourceAnalyzer.getOwner(test_value);
        // Only a strict prefix counts. With field id "a.b" and owner "a", the source is removed.
        // With owner "a.b" it is kept, because the lengths are equal.
        if (null != owner && field_facade_local_id.length() > owner.length() && field_facade_local_id.startsWith(owner)) {
          // this value is overridden along some outer path.
          // discard this branch of the data sources.
          return null;
        }

        return test_value;
      }
    };
  }

  /**
   * Filter that gets a second call after the children of a compound source have been replaced, and
   * may alter the final result.
   */
  public interface PostChildReplacementFilter<Implementation> extends ReplacementFilter<Implementation> {

    public DataSource<Implementation> finishReplacement(final CompoundDataSource<Implementation> old_source, final DataSource<Implementation> new_source, final DataSourceReplacementContext<Implementation> replacement_context);
  }

  /**
   *
   * @param old_source
   * @param new_source, null for removal
   */
  public void substitueReplacement(final DataSource<Implementation> old_source, final DataSource<Implementation> new_source) {

    if (null == old_source) {
      throw new NullPointerException("old source");
    }

    final DataSource<Implementation> prior_value;

    // A null new_source is stored as a removal. Storing the same replacement twice is allowed;
    // storing a different one throws.
    prior_value = _replacement_map.put(old_source, new_source);

    if (null != prior_value && prior_value != new_source) {
      throw new DataSourceReplacementException("duplicate replacement configured for initial source " + old_source);
    }
  }

  /**
   * Runs the post-child hook if the filter has one. It records a result only when that result
   * differs from the original, so unchanged sources never enter the map.
   */
  protected DataSource<Implementation> finishReplacement(final CompoundDataSource<Implementation> old_source, final DataSource<Implementation> proposed) {
    final DataSource<Implementation> new_source;

    if (_replacement_rule instanceof PostChildReplacementFilter) {
      new_source = ((PostChildReplacementFilter<Implementation>) _replacement_rule).finishReplacement(old_source, proposed, this);
    } else {
      new_source = proposed;
    }

    if (new_source != old_source) {
      substitueReplacement(old_source, new_source);
    }

    return new_source;
  }

  /**
   * Allow an external source to propose replacement values.
   *
   * @return false if it is impossible to remove this node.
   */
  public boolean suggestReplacement(final DataSource<Implementation> old_source, final DataSource<Implementation> new_source) {

    if (null == old_source) {
      throw new NullPointerException("old source");
    }

    /**
     * A removal never overrides an existing proposal.
     */
    final DataSource<Implementation> prior_proposal;

    // The put happens first. Restoring the prior proposal afterwards keeps an earlier non-null
    // proposal from being lost to a null removal.
    prior_proposal = _replacement_map.put(old_source, new_source);

    if (null != prior_proposal && null == new_source) {
      _replacement_map.put(old_source, prior_proposal);
      return false;
    }

    return true;
  }

  public void suggestReplacements(final DataSourceReplacementContext<Implementation> external_replacement_rule) {
    // Merges every mapping from the other context, removals included. Conflicts resolve as in
    // suggestReplacement, and its false results are ignored.
    for (final Map.Entry<DataSource<Implementation>, DataSource<Implementation>> mapping : external_replacement_rule._replacement_map.entrySet()) {
      suggestReplacement(mapping.getKey(), mapping.getValue());
    }
  }

  /**
   *
   * @param initial_value
   * @return the replacement, or the initial value if none is recorded.
   */
  public DataSource<Implementation> lookupReplacedValue(final DataSource<Implementation> initial_value) {
    // A recorded removal (null) is reported as the initial value, so callers cannot tell it from
    // "no replacement".
    DataSource<Implementation> replacement = _replacement_map.get(initial_value);
    if (null == replacement) {
      replacement = initial_value;
    }
    return replacement;
  }

  /**
   * Recursively replace an edge value, not a field within this data source.
   *
   * @param initial_value
   * @return null if the value should be removed.
   */
  protected DataSource<Implementation> replaceValue(final DataSource<Implementation> initial_value) {

    /**
     * Check to see whether a replacement for this search value has already been generated.
     * If not, then generate one.
     */
    {
      final DataSource<Implementation> proposed_replacement = _replacement_map.get(initial_value);
      if (null != proposed_replacement) {
        return proposed_replacement;
      }

      // The key is present with a null value, meaning the source was already marked for removal.
      // Return null without calling the filter again.
      if (_replacement_map.containsKey(initial_value)) {
        return proposed_replacement;
      }
    }

    final DataSource<Implementation> new_source = _replacement_rule.map(initial_value, this);

    /**
     *  Allow an undefined suggestion to persist.
     */
    if (new_source != initial_value) {
      // Identity results are not stored, so a later suggestion can still set a replacement for
      // this source.
      _replacement_map.put(initial_value, new_source);
    }

    return new_source;
  }

  public boolean hasReplacementFor(final DataSource<Implementation> test_source) {
    return _replacement_map.containsKey(test_source);
  }

  /**
   * Deep conflict scan.  We may only want to replace a field within this data source.
   *
   * @param test_source
   * @return true if any reference of this source has a replacement in our current replacement map.
   */
  public boolean hasDeepReplacementsFor(final CompoundDataSource<Implementation> test_source) {

    // Checks only the direct references, not deeper levels.
    for (final DataSource<Implementation> reference : test_source.getReferences()) {
      if (hasReplacementFor(reference)) {
        return true;
      }
    }

    return false;
  }

  public DataSourceReplacementConflictHandler getConflictHandler() {
    return _conflict_handler;
  }

  /**
   * Only available when the context was built with a removal context.
   */
  public DataSourceRemovalContext getRemovalContext() {
    if (null == _removal_context) {
      throw new DataSourceReplacementException("not removing sources");
    }

    return _removal_context;
  }

  private final ReplacementFilter<Implementation> _replacement_rule;

  private final DataSourceReplacementConflictHandler _conflict_handler;

  /**
   * Maps original sources to their replacements; a null value marks removal.
   */
  private final IdentityHashMap<DataSource<Implementation>, DataSource<Implementation>> _replacement_map = new IdentityHashMap<>();

  private final DataSourceRemovalContext _removal_context;

} /* DataSourceReplacementContext */
