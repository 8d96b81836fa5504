package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource.Replacement;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategies for resolving conflicts between a new replacement and existing ones.
 */
public enum DataSourceReplacementConflictHandler {	
	/**
	 * Add new replacement at the beginning of existing list, if it ends where the
	 * first existing replacement starts.
	 */
	INSERT_BEFORE {
		/**
		 * 
		 * @param existingList ordered list
		 */
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			// Touching is required: new offset plus length must equal the first existing offset,
			// for example 4 plus 6 meets a replacement at 10.
			return existingList.isEmpty() || offsetOfInsertion + lengthOfInsertion == getOffset(existingList); 
		}
		
		@Override
		public ArrayList<Replacement> resolve(final Replacement insertion, final List<Replacement> existingList) {
			ensureResolvable(insertion, existingList);
			
			final ArrayList<Replacement> result;
			result = new ArrayList<Replacement>(existingList.size() + 1);
			result.add(insertion);
			result.addAll(existingList);
			return result;
		}
	},
	/**
	 * Add new replacement at the end of existing list, if the end of the last replacement is equal to
	 * new one's beginning.
	 */
	INSERT_AFTER {
		/**
		 * 
		 * @param existingList ordered list
		 */
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			// The new region must start exactly at the end of the last existing one.
			return existingList.isEmpty() || offsetOfInsertion == getEnd(existingList);
		}
		
		@Override
		public ArrayList<Replacement> resolve(final Replacement insertion, final List<Replacement> existingList) {
			ensureResolvable(insertion, existingList);
			
			final ArrayList<Replacement> result;
			result = new ArrayList<Replacement>(existingList.size() + 1);
			result.addAll(existingList);
			result.add(insertion);
			return result;
		}
	},
	/**
	 * Replace all conflicting datasources, if new one starts and ends at the exactly
	 * same position
	 */
	REPLACE_EXACT_MATCH {
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			if (existingList.isEmpty()) return true;
			
			// Both ends must equal the span of the whole list, from the first offset to the last
			// end.
			if (offsetOfInsertion != getOffset(existingList)) return false;
			if (offsetOfInsertion + lengthOfInsertion != getEnd(existingList)) return false;
			
			return true;
		}
	},
	/**
	 * Replace all existing datasources, whose end is less or equal new datasource end and
	 * start is greater or equal to new datasource start
	 */
	REPLACE_COMPLETELY_OVERLAPPED {
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			if (existingList.isEmpty()) return true;
			// Fits when the new region starts at or before the first conflict and ends at or after
			// the last, for example 5 to 20 covers 8 to 15.
			if (offsetOfInsertion > getOffset(existingList)) return false;
			if (offsetOfInsertion + lengthOfInsertion < getEnd(existingList)) return false;
			return true;
		}
	},
	/**
	 * Replaces all
	 */
	REPLACE_ALL {
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			return true;
		}
		
		@Override
		public boolean canResolveTreeConflict(final FieldFacade field) {
			return true;
		}
	},
	/**
	 * Do not replace any of conflicting sources. Except, if conflict list is empty, for whatever reason
	 */ 
	NEVER_REPLACE {
		@Override
		public boolean canResolve(final int offsetOfInsertion, final int lengthOfInsertion, final List<? extends Region> existingList) {
			return existingList.isEmpty();
		}
	},
	;
	
	/**
	 * These helpers assume the list is sorted and not empty; callers check for empty lists first.
	 */
	static int getEnd(final List<? extends Region> lst) {
		return lst.get(lst.size() - 1).getEnd();
	}
	
	static int getOffset(final List<? extends Region> lst) {
		return lst.get(0).getOffset();
	}
	
	public abstract boolean canResolve(int offset, int length, List<? extends Region> sortedList);
	
	public boolean canResolveTreeConflict(final FieldFacade field) {
		return false;
	}
	
	/**
	 * Only region and tree conflicts can be resolved; any other exception type gives false.
	 */
	public boolean canResolve(final DataSourceReplacementException exception) {
		if (exception instanceof DataSourceReplacementConflictRegionException) {
			final DataSourceReplacementConflictRegionException conflict;
			conflict = (DataSourceReplacementConflictRegionException) exception;
			return canResolve(conflict._insertion.getOffset(), conflict._insertion.getLength(), conflict._conflicts);
		} else if (exception instanceof DataSourceReplacementTreeConflictException) {
			return canResolveTreeConflict(((DataSourceReplacementTreeConflictException) exception).getField());
		} else {
			return false;
		}
	}
	
	protected <R extends Region> void ensureResolvable(final R insertion, final List<R> conflicts) {
		if (!canResolve(insertion.getOffset(), insertion.getLength(), conflicts)) {
			throw new DataSourceReplacementConflictRegionException("cannot configure " + insertion.toString() + " with conflicts " + conflicts.toString(), insertion, conflicts);
		}
	}
	
	public String getShortDescription() {
		return TextFactory.getText("DataSourceReplacementConflictHandler." + name() + ".desc");
	}

	/**
	 * By default the conflicts are dropped and the result holds only the new replacement.
	 */
	public ArrayList<Replacement> resolve(final Replacement insertion, final List<Replacement> sorted_existing) throws DataSourceReplacementException {
		ensureResolvable(insertion, sorted_existing);
		return just(insertion);
	}
	
	static ArrayList<Replacement> just(final Replacement insertion) {
		final ArrayList<Replacement> all;
		all = new ArrayList<Replacement>(1);
		all.add(insertion);
		return all;
	}
	
	/**
	 * Throws when the new source cannot be split; otherwise returns its part at the offset and
	 * length of the replaced child.
	 */
	public DataSource extractChildFromReplacedParent(DataSource new_ds, final PartitionedDataSource part) {
		if (!(new_ds instanceof PartitionableDataSource)) throw new DataSourceReplacementException("cannot replace region: " + part + " from non partitionable source: " + new_ds);
		new_ds = ((PartitionableDataSource)new_ds).getSourceAt(part._offset, part._length); // FIXME: Can throw something other than DataSourceReplacementException
		return new_ds;
	}
}
