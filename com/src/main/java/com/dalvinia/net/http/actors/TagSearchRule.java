/*
 * Accepts an actor when its tag equals the tag given at construction, compared with Utils.equal.
 */
package com.dalvinia.net.http.actors;

import com.dalvinia.util.Utils;

public class TagSearchRule<A extends Actor> implements ActorSearchRule<A> {
	// =========================================================================
	public TagSearchRule(String tag) {
		_tag = tag;
	}

	// =========================================================================
	public boolean accept(A actor) {
		// The actor's current tag is read on each call, so a later setTag changes the result.
		return Utils.equal(actor.getTag(), _tag);
	}

	// =========================================================================
	public final String _tag;
}
