/*
 * Immutable, serializable record of a data source's author, optional owner and creation time;
 * changing the owner yields a new instance.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.util.Date;

public class DataSourceMetaData implements Serializable {
	private final DataSourceAuthor _author;

	public DataSourceMetaData() {
		this(AutomatedDataSourceAuthor.Automatic);
	}
	
	public DataSourceMetaData(final DataSourceAuthor author) {
		this(author, null);
	}
	
	public DataSourceMetaData(final DataSourceAuthor author, final String owner) {
		this._author = author;
		this._owner = owner;
	}
	
	/**
	 * False for any other author type, including a null author.
	 */
	public boolean isUserAuthored() {
		return this._author instanceof HumanDataSourceAuthor;
	}
	
	public DataSourceAuthor getAuthor() {
		return this._author;
	}

	public Date getEditDate() {
		return new Date(this._edit_date);
	}


	/**
	 * Taken at construction, so a copy made by setOwner gets a new time instead of keeping the
	 * original.
	 */
	public final long _edit_date = System.currentTimeMillis();
	public final String _owner;
	static final long serialVersionUID = 6131936849886737L;

	public String getOwner() {
		return this._owner;
	}

	/**
	 * The author is carried over while the owner is replaced.
	 */
	public DataSourceMetaData setOwner(final String owner) {
		return new DataSourceMetaData(this._author, owner);
	}
} // class DataSourceMetaData
