package com.dalvinia.net.http.actors;

/**
 * A list of actors.  This is structured as a list (not a map) because
 * semantic differnces between having one actor in the list or another
 * is sometimes not expressable by having more than i actors in the list,
 * and othertimes, that iis an unnaturally restricted constraint.
 */
public interface ActorList<A extends Actor> {

	/**
	 * Gets the actor with the given index. Note that the indexes are used just like
	 * a array.
	 * 
	 * @param index the index of the actor
	 * @return the actor at the given index
	 */
	A get(int index);

	/**
	 * Gets the total number of actors.
	 * @return the actor count
	 */
	public int size();
	
	/**
	 * Adds an actor to the end of the list. This creates a new list by demand. Use {@link #setActor(int, Actor)} if you wish to maintain position.
	 * 
	 * @param actor the actor to add. The object state must not change after this operation!
	 */
	public void addActor(A actor);
	
	/**
	 * Removes an actor from the list. This creates a new list by demand.
	 * Actors are equal based on their identity, not equals.
	 * 
	 * @param actor the actor to remove
	 */
	public void removeActor(A actor);

	/**
	 * Removes an actor from the list, using an index number.  This is the same as {@link #removeActor(Actor)}, but it
	 * is more efficient for some implementations.
	 */
	public void removeActor(int index);
	
	/**
	 * Sets the value of the actor in the given position.
	 * 
	 * @param index the index to replace
	 * @param new_actor the actor to set
	 */
	public void setActor(int index, A new_actor);
}
