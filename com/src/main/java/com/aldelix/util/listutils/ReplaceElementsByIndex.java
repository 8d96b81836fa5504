/*
 * Stores one replacement per index, a later call overwriting an earlier one, and on commit sets
 * each, returning a replacement edit holding the old values.
 */
package com.aldelix.util.listutils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReplaceElementsByIndex<E> implements ReversableEdit<List<E>> {
	private final TreeMap<Integer, E>	_replacements	= new TreeMap<>();
	
	public void replace(int index, E replacement) {
		_replacements.put(index, replacement);
	}
	
	@Override
	public ReplaceElementsByIndex<E> commit(List<E> list_to_edit) {
		ReplaceElementsByIndex<E> undos = new ReplaceElementsByIndex<>();
		for (Iterator<Map.Entry<Integer, E>> itr = _replacements.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<Integer, E> rep = itr.next();
			// The old element is read before set, so committing the returned edit puts it back.
			undos.replace(rep.getKey(), list_to_edit.get(rep.getKey()));
			list_to_edit.set(rep.getKey(), rep.getValue());
		}
		return undos;
	}

	public int size() {
		return _replacements.size();
	}

}
