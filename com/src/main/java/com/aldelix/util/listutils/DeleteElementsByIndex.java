/*
 * Collects indices, kept sorted with duplicates collapsed, and removes them on commit, returning
 * an insertion edit that restores each removed element.
 */
package com.aldelix.util.listutils;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DeleteElementsByIndex<E> implements ReversableEdit<List<E>> {
	private final TreeSet<Integer>	_deletions	= new TreeSet<>();
	
	public void delete(int from) {
		_deletions.add(from);
	}
	
	@Override
	public InsertElementsByIndex<E> commit(List<E> list_to_edit) {
		InsertElementsByIndex<E> undos = new InsertElementsByIndex<>();
		int i = 0;
		Iterator<Integer> itr = _deletions.iterator();
		while (itr.hasNext()) {
			int del_i = itr.next();
			// Each earlier removal shifts later elements down one, so indices {1,3} remove
			// positions 1 then 2.
			E removed = list_to_edit.remove(del_i - i);
			undos.insert(del_i - i, removed);
			++i;
		}
		return undos;
	}

	public int size() {
		return _deletions.size();
	}

}
