/*
 * Presents a delimited binary list as child facades, mixing the children parsed from the recorded
 * data with children the user has inserted since. getInsertionOffsetPoints turns every parsed
 * child into three points in source order: an empty point before it, the element itself and an
 * empty point after it. getChildren walks those points. It wraps each element and, at each empty
 * point, the entries of a concatenating container that this facade owns in the current source.
 * insertChild and deleteChild work only at the end of the list, growing or shrinking the container
 * at the last point and pushing the change through applyReplacements.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * An opaque facade for collections of untyped fields separated by
 * some delimiter.
 */
public class ListBinaryFieldFacade extends BaseCompositeBinaryFieldFacade implements ListFieldFacade {
	public ListBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String path,
	BinaryListFieldData<?> field) {
		super(parent, uid, path, field);
	}
	
	@Override
	public BinaryListFieldData<?> getField() {
		return (BinaryListFieldData<?>) super.getField();
	}
	
	/**
	 * The two zero-length kinds mark gaps between a delimiter and an element, where inserted
	 * children may sit; ELEMENT covers a parsed child's own bytes.
	 */
	protected enum InsertionReferenceType {
		AFTER_DELIMITER_BEFORE_ELEMENT,
		BEFORE_DELIMITER_AFTER_ELEMENT,
		ELEMENT,
	}
	
	/**
	 * Immutable span of the source together with the parsed child it was derived from; its offset
	 * and length also go into the uids of children inserted there.
	 */
	protected final static class InsertionReferencePoint {
		protected InsertionReferencePoint(int offset, int length,
		InsertionReferenceType type, ParsedBinaryFieldData field) {
			_field = field;
			_length = length;
			_offset = offset;
			_type = type;
		}
		
		@Override
		public String toString() {
			return "[" + _offset + ":" + _length + "; " + _type + "]";
		}
		
		protected final int _offset;
		protected final int _length;
		protected final InsertionReferenceType _type;
		protected final ParsedBinaryFieldData _field;
	}
	
	/**
	 * Each child yields three points, so a child at source offset 10 with length 4 gives [10:0;
	 * AFTER_DELIMITER_BEFORE_ELEMENT], [10:4; ELEMENT] and [14:0; BEFORE_DELIMITER_AFTER_ELEMENT].
	 * An empty list yields no points, and in a non-empty list the last point is the after-point of
	 * the last child.
	 */
	protected List<InsertionReferencePoint> getInsertionOffsetPoints() {
		List<? extends ParsedBinaryFieldData> children = this.getField().getChildren();
		List<InsertionReferencePoint> offsets = new ArrayList<InsertionReferencePoint>(children.size() * 2);
		for (ListIterator<? extends ParsedBinaryFieldData> iter = children.listIterator(); iter.hasNext();) {
			ParsedBinaryFieldData field = iter.next();
			offsets.add(new InsertionReferencePoint(field.getSourceOffset(), 0,
				InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT, field));
			offsets.add(new InsertionReferencePoint(field.getSourceOffset(), field.getSourceLength(),
				InsertionReferenceType.ELEMENT, field));
			offsets.add(new InsertionReferencePoint(field.getSourceOffset() + field.getSourceLength(), 0,
				InsertionReferenceType.BEFORE_DELIMITER_AFTER_ELEMENT, field));
		}
		
		return offsets;
	}
	
	/**
	 * Provides access to the child fields of this composite field.
	 */
	@Override
	public List<? extends FieldFacade> getChildren() {
		List<? extends ParsedBinaryFieldData> children = this.getField().getChildren();
		List<FieldFacade> facades = new ArrayList<FieldFacade>(children.size());
		// Counts parsed elements only, so inserted children take no number and parsed children
		// keep the same names whatever has been inserted.
		int index = 0;
		for (InsertionReferencePoint insertion_point: getInsertionOffsetPoints()) {
			switch (insertion_point._type) {
			case ELEMENT:
				facades.add(wrapChild(new FieldFacadeRelativeUID(index),
					getName(getDisplayName(), index), insertion_point._field));
				index++;
				break;
			
			case AFTER_DELIMITER_BEFORE_ELEMENT:
			case BEFORE_DELIMITER_AFTER_ELEMENT:
				// Inserted children are emitted in place at their gap, so a child inserted after
				// the last element is listed last.
				facades.addAll(getInsertedChildrenAt(insertion_point));
				break;
			}
		}
		
		return facades;
	}
	
	/**
	 * Returns null unless the current source is partitionable, was initially authored as Recorded,
	 * and holds at the point's exact span a concatenating source whose owner is this facade's
	 * local identity. insertChild creates its containers with that owner, which is how they are
	 * recognised here.
	 */
	private ConcatenatingDataSource getInsertedChildrenContainer(InsertionReferencePoint point) {
		DataSource container_source = getCurrentSource(false);
		
		// do some type checking...
		if (!(container_source instanceof PartitionableDataSource)) {
			return null;
		}
		
		PartitionableDataSource ps = (PartitionableDataSource) container_source;
		DataSourceAuthor orig_author = DataSourceAnalyzer.getInitialAuthor(ps.getStartingValue());
		if (orig_author != AutomatedDataSourceAuthor.Recorded) {
			return null;
		}
		
		DataSource source_at_offset = ps.getSourceAt(point._offset, point._length);
		
		// only a concatenating source owned by this field holds inserted children
		if (source_at_offset instanceof ConcatenatingDataSource) {
			if (getLocalIdentity().equals(DataSourceAnalyzer.getOwner(source_at_offset))) {
				return (ConcatenatingDataSource) source_at_offset;
			}
		}
		
		return null;
	}
	
	private List<? extends FieldFacade> getInsertedChildrenAt(InsertionReferencePoint point) {
		ArrayList<FieldFacade> inserted_facades = new ArrayList<FieldFacade>();
		
		ConcatenatingDataSource insertion_container = getInsertedChildrenContainer(point);
		
		if (insertion_container != null) {
			// Each entry gets a uid built from the point and its position: offset 14, length 0 and
			// entry 1 give Insertion-14+0[1].
			for (int i = 0; i < insertion_container.length(); i++) {
				FieldFacadeRelativeUID uid = new FieldFacadeRelativeUID("Insertion-" + 
					Integer.toString(point._offset) + "+" + Integer.toString(point._length)
					+ "[" + Integer.toString(i) + "]");
				DataSource source = insertion_container.getSource(i);
				SyntheticFieldFacade facade = SyntheticFieldFacade.createInsertedFieldFacade(this, uid, source);
				inserted_facades.add(facade);
			}
		}		
		
		return inserted_facades;
	}
	
	@Override
	public void insertChild(int index, DataSource source) {
		// The count includes inserted children, so only index equal to that count, an append, is
		// accepted.
		int current_children = getChildren().size();
		
		if (index != current_children) {
			throw new UnsupportedOperationException("Sorry, but we don't support " +
				"arbitrary list insertion at this time.");
		}		
		
		DataSource field_source;
		
		// With no parsed children this list is empty and the lookup of its last element throws
		// IndexOutOfBoundsException.
		List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
		
		// we always expect the final insertion point to be into an existing list
		InsertionReferencePoint point = insertion_points.get(insertion_points.size() - 1);
		
		ConcatenatingDataSource insertion_container = getInsertedChildrenContainer(point);
		
		// The first append at this point creates the container; later appends extend the existing
		// one.
		if (null == insertion_container) {
			DataSource field_source_outer = getCurrentSource(false);
			if (!(field_source_outer instanceof PartitionableDataSource)) {
				throw new UnsupportedOperationException((field_source_outer == null ? "null" : field_source_outer.getClass()) +
					" is not a PartitionableDataSource");
			}
			
			PartitionableDataSource ps = (PartitionableDataSource) field_source_outer;
			
			// With no container yet, a new one is created at the insertion point:
			// a point before an element gets a prepended list container, a point
			// after an element gets an appended one.
			ConcatenatingDataSource replacement_container;
			// The point used is always the last one, so the appended-container case is the one
			// this method reaches.
			switch (point._type) {
			case AFTER_DELIMITER_BEFORE_ELEMENT:
				replacement_container = ConcatenatingDataSource.createPrependedListContainer(
					DataSourceInitializer.createOwnedContext(source, this.getLocalIdentity()), getField().getListDelimiter());
				
				// insert our source...
				replacement_container = replacement_container.insert(0, source);
				break;
			
			case BEFORE_DELIMITER_AFTER_ELEMENT:
				replacement_container = ConcatenatingDataSource.createAppendedListContainer(
					DataSourceInitializer.createOwnedContext(source, this.getLocalIdentity()), getField().getListDelimiter());
				// insert our source...
				replacement_container = replacement_container.insert(0, source);
				break;
			
			default:
				throw new UnsupportedOperationException("Tried to directly replace a list element.");
			}
			
			// Splices the new container into the zero-length region at the end of the last child;
			// the replacement context then swaps the whole outer source for the result.
			field_source = ps.replaceRegion(point._offset, point._length, 
				replacement_container, DataSourceReplacementConflictHandler.NEVER_REPLACE);
			
			DataSourceReplacementContext replacements = new DataSourceReplacementContext();
			replacements.suggestReplacement(ps, field_source);			
			
			applyReplacements(replacements);
		}
		else {
			// Appends at the container's end, matching the index check above, and swaps the old
			// container for the new one.
			ConcatenatingDataSource replaced_container = insertion_container.insert(insertion_container.length(), source);			
			DataSourceReplacementContext replacements = new DataSourceReplacementContext();
			replacements.suggestReplacement(insertion_container, replaced_container);			
			applyReplacements(replacements);
		}
	}
	
	@Override
	public void deleteChild(int index) {
		// Only the last child, counting inserted ones, can be removed, and only if it was
		// inserted; a parsed child at the end leads to the exception below.
		int current_children = getChildren().size();
		
		if (index != (current_children - 1)) {
			throw new UnsupportedOperationException("Sorry, but we don't support " +
				"arbitrary list insert at this time.");
		}
		
		List<InsertionReferencePoint> insertion_points = getInsertionOffsetPoints();
		
		// we always expect the final insertion point to be into an existing list
		InsertionReferencePoint point = insertion_points.get(insertion_points.size() - 1);
		
		ConcatenatingDataSource insertion_container = getInsertedChildrenContainer(point);
		
		if (null == insertion_container) {
			throw new UnsupportedOperationException("Tried to directly delete a list element.");
		}
		
		// Removing the only entry drops the container by replacing it with null, so the next
		// insertChild creates a fresh one.
		if (insertion_container.length() <= 1) {
			DataSourceReplacementContext replacements = new DataSourceReplacementContext();
			replacements.suggestReplacement(insertion_container, null);
			applyReplacements(replacements);
		}
		else {
			ConcatenatingDataSource replaced_container = insertion_container.remove(insertion_container.length() - 1);
			DataSourceReplacementContext replacements = new DataSourceReplacementContext();
			replacements.suggestReplacement(insertion_container, replaced_container);			
			applyReplacements(replacements);
		}
	}
	
	/**
	 * Default implementation of name.  Overridable.
	 * @param base_name original name of parent field
	 * @param index index of child field within parent
	 * @return a name for the child
	 */
	protected static String getName(String base_name, int index) {
		// A localised text keyed by the base name overrides the default and receives the index as
		// its argument. Otherwise the result is the base name plus the bracketed index: base Items
		// and index 2 give Items [2].
		String map_key = "ListBinaryFieldFacade.name." + base_name;
		if (TextFactory.isTextExists(map_key)) {
			return TextFactory.getText(map_key, new Object[] { Integer.valueOf(index) });
		}
		
		// MessageFormat is not thread-safe, so the shared instance is used under its own lock.
		synchronized (INDEXED_NAME) {
			return base_name + " " + INDEXED_NAME.format(new Object [] { Integer.valueOf(index) });
		}
	}
	private final static MessageFormat INDEXED_NAME = new MessageFormat("[{0,number,integer}]");
}
