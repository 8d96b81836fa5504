/*
 * Predicate that findActors uses to decide which actors to collect.
 */
package com.dalvinia.net.http.actors;

public interface ActorSearchRule<A extends Actor> {
	boolean accept(A actor);
}
