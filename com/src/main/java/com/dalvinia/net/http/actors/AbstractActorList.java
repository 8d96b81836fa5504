package com.dalvinia.net.http.actors;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A default list of actors.
 *
 * This implements the {@link #iterator()} method with support for the
 * {@link Iterator#remove()} operation.
 */
public abstract class AbstractActorList<A extends Actor> implements ActorList<A>, Iterable<A> {
	
	// =========================================================================
	@Override
	public Iterator<A> iterator() {
		return new Iterator<A>() {
			
			// =========================================================================
			public boolean hasNext() {
				return _cursor < size();
			}

			// =========================================================================
			@SuppressWarnings("unchecked")
			public A next() {
				// size() is read on each call, so the iterator follows changes made through its
				// own remove().
				if (_cursor >= size()) {
					throw new NoSuchElementException();
				}
				Actor actor = get(_cursor);
				_removal_cursor = _cursor;
				_cursor++;
				return (A)actor;
			}

			// =========================================================================
			public void remove() {
				if (_removal_cursor < 0) {
					throw new IllegalStateException();
				}
				// The cursor steps back one so the element that shifted into the removed slot is
				// returned next; remove() can run once per next().
				AbstractActorList.this.removeActor(_removal_cursor);
				_removal_cursor = -1;
				_cursor--;
			}
			
			// =========================================================================
			/**
			 * Points at the next array entry to return.
			 */
			private int _cursor = 0;	
		
			/**
			 * The entry index to remove, or -1 if a removal cannot occur.
			 */
			private int _removal_cursor = -1;
		};
	}
	
}
