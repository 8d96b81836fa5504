/*
 * Inserts elements grouped by original-list index on commit, returning a deletion edit for exactly
 * the added positions.
 */
package com.aldelix.util.listutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InsertElementsByIndex<E> implements ReversableEdit<List<E>> {
	private final TreeMap<Integer, List<E>>	_insertions	= new TreeMap<>();

	public void insert(int index, E inserted) {
		insertAll(index, Collections.singletonList(inserted));
	}
	
	public void insertAll(int index, List<E> inserted) {
		if (!_insertions.containsKey(index))
			_insertions.put(index, new ArrayList<>());
		// Repeated calls for one index append in call order.
		_insertions.get(index).addAll(inserted);
	}
	
	@Override
	public DeleteElementsByIndex<E> commit(List<E> list_to_edit) {
		DeleteElementsByIndex<E> undos = new DeleteElementsByIndex<>();
		int i = 0;
		for (Iterator<Map.Entry<Integer, List<E>>> itr = _insertions.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<Integer, List<E>> ins = itr.next();
			// Keys index the unedited list, so each is shifted by elements already added: x at 1
			// and y,z at 3 in [a,b,c,d] give [a,x,b,c,y,z,d], undone by deleting {1,4,5}.
			list_to_edit.addAll(ins.getKey() + i, ins.getValue());
			
			for (int j = 0; j < ins.getValue().size(); ++j)
				undos.delete(ins.getKey() + j + i);
			i += ins.getValue().size();
		}
		return undos;
	}

	public int size() {
		return _insertions.size();
	}

}
