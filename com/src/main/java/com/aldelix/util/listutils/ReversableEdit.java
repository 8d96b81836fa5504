package com.aldelix.util.listutils;

/**
 * An edit that can be applied to a target and undone.
 *
 * @param <T> type of the thing edited.
 */
public interface ReversableEdit<T> {
	/**
	 * Applies the edit to the target.
	 * @param target the thing to edit.
	 * @return an edit that, committed to the same target, undoes this one.
	 */
	public ReversableEdit<T> commit(T target);
}
