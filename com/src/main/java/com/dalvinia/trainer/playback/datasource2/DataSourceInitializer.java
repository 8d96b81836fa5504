/*
 * Carries the metadata a new or changed data source should start with, built only through static
 * factories. An owned context keeps the source's author and sets an owner, a copy context reuses
 * the source's metadata unchanged, and a new context gets fresh metadata with the given author and
 * no owner. Tag upgrades pick the author from a tag prefix, and noFurtherContext returns one
 * shared instance with null metadata.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.actors.Actor;

public class DataSourceInitializer {
	private DataSourceInitializer(final DataSourceMetaData meta) {
		this._meta = meta;
	}

	private final DataSourceMetaData _meta;

	public DataSourceMetaData getMetaData() {
		return this._meta;
	}
	
	public static DataSourceInitializer createOwnedContext(final DataSource source, final String owner) {
		final DataSourceMetaData meta;
		meta = source.getMetaData();
		DataSourceMetaData changedMeta;
		// Without existing metadata the owned context has a null author.
		if (meta != null) {
			changedMeta = meta.setOwner(owner);
		} else {
			changedMeta = new DataSourceMetaData(null, owner);
		}
		return new DataSourceInitializer(changedMeta);
	}
	
	public static DataSourceInitializer createCopyContext(final DataSource source) {
		return new DataSourceInitializer(source.getMetaData());
	}

	public static DataSourceInitializer createNewContext(final DataSourceAuthor author) {
		return new DataSourceInitializer(new DataSourceMetaData(author));
	}

	public static DataSourceInitializer createUserInitiatedContext() {
		return createNewContext(new HumanDataSourceAuthor());
	}

	public static DataSourceInitializer createAutomaticContext() {
		return createNewContext(AutomatedDataSourceAuthor.Automatic);
	}

	/**
	 * Picks the author from the Actor's tag, see {@link #upgradeTag(String)}
	 */
	public static DataSourceInitializer upgradeTag(final Actor source) {
		return upgradeTag(source.getTag());
	}

	/**
	 * Returned value does not contain information about the source (name).
	 * Consider using {@link #createOwnedContext(DataSource, String)}
	 */
	public static DataSourceInitializer upgradeTag(final String tag) {
		DataSourceAuthor author;
		// Checked in order: a null tag gives a new human author, "DynamicField#3" gives ASM,
		// "Authorization" gives AuthenticationWizard, any other tag Automatic.
		if (tag == null)
			author = new HumanDataSourceAuthor();
		else if (tag.startsWith("DynamicField#"))
			author = AutomatedDataSourceAuthor.ASM;
		else if (tag.startsWith("Authorization"))
			author = AutomatedDataSourceAuthor.AuthenticationWizard;
		else
			author = AutomatedDataSourceAuthor.Automatic;

		return createNewContext(author);
	} // upgradeTag()
	
	/**
	 * Shared by every caller; its getMetaData returns null.
	 */
	private static final DataSourceInitializer NO_FURTHER_CONTEXT = new DataSourceInitializer(null);

	public static DataSourceInitializer noFurtherContext() {
		return NO_FURTHER_CONTEXT;
	} // noFurtherContext()
} // class DataSourceInitializer
