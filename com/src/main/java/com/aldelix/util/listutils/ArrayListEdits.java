package com.aldelix.util.listutils;

import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class ArrayListEdits {

	/**
	 * Apply a {@link Modification} to any elements in a {@link List}
	 * that are also in a {@code Collection} of things to modify.
	 * @param subset_to_modify Collection of things to modify.
	 * @param modification Modification to apply to subset_to_modify.
	 * @return a ReversableEdit whose commit returns an edit that undoes it.
	 * @see Modification
	 * @see ReversableEdit
	 * @see ReplaceElementsByIndex#commit(java.util.List)
	 */
	public static <E extends Serializable> ReversableEdit<List<E>>
		modifySubset(final Collection<? extends E> subset_to_modify, final Modification<E> modification) {
		// The edit is built lazily; matching happens against whatever list commit receives.
		return new ReversableEdit<List<E>>() {
		@Override
		public ReversableEdit<List<E>> commit(List<E> list_to_edit) {
			ReplaceElementsByIndex<E> replaces = new ReplaceElementsByIndex<>();
			// Indexes are gathered on the unchanged list, and all replacements are then applied at
			// once.
			for (int i = 0; i < list_to_edit.size(); ++i)
				if (subset_to_modify.contains(list_to_edit.get(i)))
					replaces.replace(i, Modifications.modify(modification, list_to_edit.get(i)));
			return replaces.commit(list_to_edit);
		}
	};
	}
	
	/**
	 * Delete all elements from a {@link List}
	 * that are also in a {@code Collection} of things to delete.
	 * @param things_to_delete Collection of things to delete.
	 * @return a ReversableEdit whose commit returns an edit that undoes it.
	 * @see ReversableEdit
	 * @see DeleteElementsByIndex
	 * @see InsertElementsByIndex
	 */
	public static <E> ReversableEdit<List<E>> delete(final Collection<E> things_to_delete) {
		return new ReversableEdit<List<E>>() {
			@Override
			public ReversableEdit<List<E>> commit(List<E> list_to_edit) {
				DeleteElementsByIndex<E> deletions = new DeleteElementsByIndex<>();
				// Indexes are gathered first; removing during the scan would shift later indexes.
				for (int i = 0; i < list_to_edit.size(); ++i)
					if (things_to_delete.contains(list_to_edit.get(i)))
						deletions.delete(i);
				return deletions.commit(list_to_edit);
			}
		};
	}
	
	/**
	 * Insert given values before the first occurrence of an anchor within a {@link List},
	 * or at the start if the anchor is absent.
	 * @param insert_before The "anchor" in the list.  {@code values_to_add} will be
	 * inserted before this point.
	 * @param values_to_add Elements to add to the list.
	 * @return a ReversableEdit whose commit returns an edit that undoes it.
	 * @see ReversableEdit
	 * @see DeleteElementsByIndex
	 * @see InsertElementsByIndex
	 */
	public static <E> ReversableEdit<List<E>> insertBefore(final E insert_before, final List<E> values_to_add) {
		return new ReversableEdit<List<E>>() {
			@Override
			public ReversableEdit<List<E>> commit(List<E> list_to_edit) {
				InsertElementsByIndex<E> insertions = new InsertElementsByIndex<>();
				// indexOf returns -1 for an absent anchor, which max turns into index 0.
				insertions.insertAll(Math.max(0, list_to_edit.indexOf(insert_before)), values_to_add);
				return insertions.commit(list_to_edit);
			}
		};
	}
	
	/**
	 * Insert given values after the first occurrence of an anchor within a {@link List},
	 * or at the start if the anchor is absent.
	 * @param insert_after The "anchor" in the list.  {@code values_to_add} will be
	 * inserted after this point.
	 * @param values_to_add Elements to add to the list.
	 * @return a ReversableEdit whose commit returns an edit that undoes it.
	 * @see ReversableEdit 
	 * @see DeleteElementsByIndex
	 * @see InsertElementsByIndex
	 */
	public static <E> ReversableEdit<List<E>> insertAfter(final E insert_after, final List<E> values_to_add) {
		return new ReversableEdit<List<E>>() {
			@Override
			public ReversableEdit<List<E>> commit(List<E> list_to_edit) {
				InsertElementsByIndex<E> insertions = new InsertElementsByIndex<>();
				// Only the first occurrence of the anchor counts.
				int i = list_to_edit.indexOf(insert_after);
				if (i < 0)
					insertions.insertAll(0, values_to_add);
				else
					insertions.insertAll(i + 1, values_to_add);
				return insertions.commit(list_to_edit);
			}
		};
	}

}
