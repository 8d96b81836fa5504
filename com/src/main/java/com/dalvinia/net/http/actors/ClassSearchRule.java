package com.dalvinia.net.http.actors;

/**
 * A search rule that returns true if the actor is an instance of the given type.
 */
public class ClassSearchRule<A extends Actor> implements ActorSearchRule<A> {
	// =========================================================================
	/**
	 * 
	 * @param type the type of actor object to find
	 */
	public ClassSearchRule(Class<?> type) {
		// The null check runs at construction so accept() never fails on the type.
		if (type == null) {
			throw new NullPointerException();
		}
		_type = type;
	}
	
	// =========================================================================
	public boolean accept(A actor) {
		// A null actor is never accepted.
		return _type.isInstance(actor);
	}
	
	// =========================================================================
	private final Class<?> _type;
}
