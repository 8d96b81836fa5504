package com.dalvinia.net.http.actors;

/**
 * An actor together with the list that holds it.
 */
public class ActorAssignment<A extends Actor> {

	// =================================================================================
	public ActorAssignment(ActorList<A> actor_list, int index) {
		// The actor is taken from the list right away, so later index shifts do not change which
		// actor this assignment refers to.
		this(actor_list, actor_list.get(index));
	}

	// =================================================================================
	public ActorAssignment(ActorList<A> actor_list, A actor) {
		_actors = actor_list;
		_actor = actor;
	}
	
	// =================================================================================
	/**
	 * Removes the actor from its list.
	 */
	public void delete() {
		// The list removes by identity, so this removes this exact actor object even if an equal
		// one is present.
		_actors.removeActor(_actor);
	}
	
	// =================================================================================
	/**
	 * Creates the actor, using the list. Actors are added to the end.
	 */
	public void create() {
		_actors.addActor(_actor);
	}
	
	// =================================================================================
	public final ActorList<A> _actors;
	public final A _actor;
}
