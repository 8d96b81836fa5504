package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.Collection;

public interface FieldFacade
{
	FieldFacade getParent();
	
	FieldFacade getCanonicalSelf();

	/** @return The {@link CompositeFieldFacade} that created this field. */
	CompositeFieldFacade getContainer();

	FieldData getField();
	
	/**
	 * Unique identifier representative of this node within the DOM tree of all parsed
	 * data for a request, not only this child node's hierarchy.
	 * Parsers can utilize this to determine whether the same node they are currently
	 * parsing has been parsed before (and thus avoiding flagging content that is possibly
	 * only duplicated in another ancestral hierarchy (e.g., body in a GET request).
	 */
	String getAbsoluteIdentity();

	/**
	 * Unique identifier representative of this node only indirectly, as it describes
	 * its identity only relative to its parent FieldFacade.  Parsers can utilize this
	 * to determine whether ancestral trees of the same hierarchy can be merged (e.g.,
	 * body in a GET request).
	 */
	String getRelativeIdentity();

	/**
	 * Identity for components of a {@link FieldData}, such as child elements,
	 * names or values of a key-value pair, filename for an upload, and so on.
	 * 
	 * @return A description for a component of this data or null if this facade is
	 * not tied as a component of its parent.
	 */
	String getLocalIdentity();

	Collection<? extends FieldFacade> getChildren();

	String getStringValue();

	/**
	 * Note that a value can be decoded and still have a non-plain-text rendering, e.g., JSON
	 * 
	 * @return True if the value of this {@link FieldFacade} has had any encodings removed
	 * by the training tool for the purpose of rendering it in plain-text.  These
	 * fields exhibit a particularly confusing behavior when viewed in a UI:
	 * Assume you have an encoding such as x = a^b.  Whenever you view the value of x. it
	 * would show the result of applying ^b to the raw value, yet attempting to type a
	 * value into this field would result in you typing a value for a^b, which would
	 * result in a value for x that you might not expect.
	 * (In a full WYSIWYG interface, this would be OK, but that typically isn't practical due
	 * to the complexity of transformations involved, & because modifying values without
	 * knowledge of high-level encodings results in binary data that is difficult to view meaningfully.
	 */
	boolean isValueRenderedDecoded();

	String getDisplayValue();

	String getDisplayName();
	
	/**
	 * Obtain the current {@link DataSource} of this {@link FieldFacade}.
	 * @param transformed Only applies to datasources that contain complex transformations.  If
	 * false, the source data is returned.  If true, the complex transformations their values 
	 * transformed into an additional {@link DataSource} that contains their reduced values.  
	 * The {@link DataSource} should be traversed to load its value.
	 * @return The current data source of the data represented.
	 */
	DataSource getCurrentSource(boolean transformed);

	/**
	 * Obtain the recorded {@link DataSource} of this {@link FieldFacade}.
	 * @return The recorded data source of the data represented, if this {@link FieldFacade} 
	 * exists in a recorded request, or {@code null}.
	 */
	DataSource getRecordedSource();

	void setSource(DataSource content, boolean compact, DataSourceReplacementConflictHandler conflict_handler);

	Class<? extends DataSource> getSupportedDataSourceType();

	boolean respectsParserPreferences();

	Parser getParser();
	
	boolean isType(FieldType type);
	
	/**
	 * @return A collection of {@link FieldType} descriptions of this {@link FieldFacade}.
	 */
	Collection<FieldType> getTypes();
	
	/**
	 * Determine if this {@link FieldFacade} or one of its ancestors
	 * are of a specific type.  For example, "message body" could be
	 * determined through {@link #isType(FieldType)}.  When called
	 * on a field within the message body, "text body" might also be a
	 * valid "type".
	 * 
	 * @param type The type to find in this {@link FieldFacade} or
	 * one of its ancestors.
	 * @return True if this {@link  FieldFacade} or one of its 
	 * ancestors is of the given {@code type}.
	 */
	boolean isDescendentOfType(FieldType type);
}
