package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * A processor that acts on HTTP transactions.
 * 
 * <p>Actors may have descriptions used to show to the user when editing
 * the actor, or to generated human-readable messages in the statistics</p>
 */
public interface Actor extends Cloneable {
	
	/** A tag used to search for this object. */
	public String getTag();
	
	/**
	 * Sets the tag used to find this object.
	 * 
	 * @param tag the new tag
	 */
	public void setTag(String tag);

	/**
	 * Gets the description for the actor.
	 * 
	 * @return the description, which may be null
	 */
	public CharSequence getDescription();
	
	/**
	 * @return the data source objects that this actor relies on
	 */
	public Set<DataSource<Http>> getDependencies();

	/**
	 * Returns a new object of the same type, with image references substituted
	 * in. The new actor may be the same object if it has no need for any 
	 * dependencies.
	 * 
	 * @param ctx the context for the caller
	 * @return the replaced actor, or null if the image is removed
	 */
	public Actor replaceReferences(DataSourceReplacementContext<Http> ctx);
	
	/**
	 * Gets whether the actor should be considered a "Pro" feature.
	 * 
	 * @return true for a pro feature, or false otherwise
	 */
	@Deprecated
	public boolean isPro();
}
