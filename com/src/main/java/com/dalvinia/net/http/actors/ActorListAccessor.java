/*
 * Picks one kind of actor list out of a transaction and walks object trees to collect matching
 * actors. Each constant is an anonymous subclass that reads one list from an HttpTransaction:
 * filters, extractors, validators or post-processors. findActors first strips CompositeWrapper
 * layers, then recurses into iComposite children or Iterable elements. On reaching a transaction
 * it asks the accessor for that list and tests each actor against the rule. Each match is stored
 * as an ActorAssignment that keeps the actor's own list, so a caller can later delete it from that
 * list or add it back.
 */
package com.dalvinia.net.http.actors;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;

import java.util.Collection;
import java.util.Enumeration;

/**
 * Gets the list of actors of one type from a transaction.
 */
public abstract class ActorListAccessor<A extends Actor> {
	
	// =========================================================================
	protected ActorListAccessor(Class<A> type) {
		// Rejecting a null type here means getActorType never returns null.
		if (type == null) {
			throw new NullPointerException();
		}
		_type = type;
	}

	// =========================================================================
	public abstract ActorList<A>  getListFrom(HttpTransaction tx);
	

	// =========================================================================
	public Class<A> getActorType(){
		return _type;
	}

	// =========================================================================
	public final static ActorListAccessor<HttpFilter> FILTERS = new ActorListAccessor<HttpFilter>(HttpFilter.class) {
		public HttpFilterList getListFrom(HttpTransaction tx) {
			return tx.getFilters();
		}
	};
	
	// =========================================================================
	public final static ActorListAccessor<HttpExtractor> EXTRACTORS = new ActorListAccessor<HttpExtractor>(HttpExtractor.class) {
		public HttpExtractorList getListFrom(HttpTransaction tx) {
			return tx.getExtractors();
		}
	};
	
	// =========================================================================
	public final static ActorListAccessor<HttpValidator> VALIDATORS = new ActorListAccessor<HttpValidator>(HttpValidator.class) {
		public HttpValidatorList getListFrom(HttpTransaction tx) {
			return tx.getValidators();
		}
	};
	
	// =========================================================================
	public final static ActorListAccessor<TransactionProcessor> TRANSACTION_PROCESSORS = new ActorListAccessor<TransactionProcessor>(TransactionProcessor.class) {
		// This accessor reads the transaction's post-processor list.
		public TransactionProcessorList getListFrom(HttpTransaction tx) {
			return tx.getPostProcessors();
		}
	};
	
	// =========================================================================
	/**
	 * All standard accessors.
	 * @return all the constants
	 */
	@SuppressWarnings("unchecked")
	public static ActorListAccessor<? extends Actor>[] accessors() {
		// A new array is built on each call, so a caller may change it without touching the
		// constants.
		return new ActorListAccessor[] {
			FILTERS,
			EXTRACTORS,
			VALIDATORS,
			TRANSACTION_PROCESSORS,
		};
	}
	
	// =========================================================================
	/**
	 * Finds actors of a given type.
	 * 
	 * @param root	The object to recurse.
	 * @param accessor the object that looks at the transaction
	 * @param rule the criterion to use
	 * @param results Where to put the found actors.
	 */
	public static <A extends Actor> void findActors(Object root, ActorListAccessor<A> accessor, ActorSearchRule<A> rule, Collection<ActorAssignment<A>> results)
	{
		// Wrappers can nest, so unwrapping repeats until a non-wrapper is reached; a wrapped
		// transaction is then matched by the branches below.
		while (root instanceof CompositeWrapper) {
			root = ((CompositeWrapper)root).getWrappedObject();
		}

		// The branch order matters: an object that is an iComposite as well as a transaction or an
		// Iterable is searched only through its children.
		if (root instanceof iComposite) 
		{
			for (Enumeration e = ((iComposite)root).getChildren(); e.hasMoreElements(); ) {
				findActors(e.nextElement(), accessor, rule, results);
			}
		}
		else if (root instanceof HttpTransaction) 
		{				
			final ActorList<A> actors = accessor.getListFrom((HttpTransaction)root);
			// The list is indexed like an array from 0, and size() is read again on each pass.
			for (int i=0; i<actors.size(); ++i) {
				A actor = actors.get(i);
				// Null slots are skipped, so the rule is never called with null.
				if (actor != null) {
					if (rule.accept(actor)) {
						// The assignment keeps the list the actor came from, so its delete()
						// removes the actor from that same list.
						results.add(new ActorAssignment<A>(actors, actor));
					}
				}
			}
		}
		else if (root instanceof Iterable) {
			// Each element of an Iterable is searched in turn; an object that matches none of
			// these branches, null included, adds nothing.
			Iterable<?> ii = (Iterable<?>)root;
			for (Object o2 : ii) {
				findActors(o2, accessor, rule, results);
			}
		}
	}	

	// =========================================================================
	private final Class<A> _type;
}
