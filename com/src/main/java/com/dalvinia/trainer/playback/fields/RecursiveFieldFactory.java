/*
 * A cursor-driven builder that turns spans of a byte buffer into a tree of typed parsed fields. A
 * parser steps through the buffer with advance, value and match. It opens scopes with the begin
 * calls and closes them with end, and _here always names the open scope. Each closed scope is
 * added to its parent's children, so scopes must close in reverse order of opening. The final
 * result call is valid only once the root is current again. It then turns the tree into leaf,
 * encoded, list, name-value and name-value-attribute field data, each offset relative to its
 * parent's begin.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A recursive string parser which manages typing of the results.
 */
@SuppressWarnings("InnerClassMayBeStatic")
public final class RecursiveFieldFactory {

    /**
     * The scope currently open. begin moves it down and end moves it back up to the parent.
     */
    private Node _here;
    /**
     * Shared cursor. The byte just consumed, at position minus one, is the current byte.
     */
    private ByteBuffer _buffer;

    public RecursiveFieldFactory(ByteBuffer buffer, FieldType field_type) {
        _buffer = buffer;
        // Consumes the first byte so value() and before() refer to it from the start.
        if ( _buffer.remaining() > 0 ) {
        	_buffer.get();
        }
        // The root is made before _field_type is assigned below, so its default annotation is
        // still null.
        _here = new RecursiveNode();
        _here._parent = null;
        _here._begin = before();
        _field_type = field_type;
    }

    public byte advance() {
        return _buffer.get();
    }

    /**
     * Compares text against bytes from the current byte onward, one char per byte, without moving
     * the position.
     */
    public boolean match(String text) {
        if ( text.length() > _buffer.remaining() ) { return false; }
        for ( int i = 0; i < text.length(); i++ ) {
            if ( _buffer.get(before() + i) != text.charAt(i) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the byte at the current cursor position, without consuming another.
     */
    public byte value() {
        return _buffer.get(before());
    }

    public boolean hasRemaining() {
        return _buffer.hasRemaining();
    }

    /**
     * Index of the current byte, clamped to 0 when nothing has been consumed yet.
     */
    private int before() {
        return Math.max(0, _buffer.position() - 1);
    }

    /**
     * Index just past the current byte, that is, the next byte to be read.
     */
    private int after() {
        return _buffer.position();
    }

    /**
     * Inclusive starts the new scope at the current byte, otherwise at the next one. With position
     * 5, inclusive gives 4 and exclusive gives 5.
     */
    public void begin(boolean inclusive) throws IllegalStateException {
        _here.begin(inclusive);
    }
    /**
     * begin makes an EncodedNode current first, so setEncoding only stores the transform on that
     * new node.
     */
    public void begin(boolean inclusive, InvertableTransform encoding) throws IllegalStateException {
        _here.begin(inclusive);
        _here.setEncoding(encoding);
    }

    public void end(boolean inclusive) throws ParsingException {
        _here.end(inclusive);
    }

    /**
     * Drops the open scope without adding it to the parent's children.
     */
    public void disregard() throws ParsingException {
        _here = _here._parent;
    }

    public void endVerifyingProgress(boolean inclusive) throws ParsingException {
        // Captured first because end moves _here to the parent.
        Node scope = _here;
        _here.end(inclusive);
        // An empty or inverted span means the parser made no progress, so parsing stops instead of
        // looping forever.
        if ( scope._end <= scope._begin ) {
            throw new ParsingException("RecursiveFieldFactory: non-terminating parse");
        }
    }

    /**
     * Closes the current list and then shrinks its span to the box around its children, or to zero
     * length when it has none.
     */
    public void endAndCompact() throws ParsingException {
        if ( !(_here instanceof RecursiveNode) ) {
            throw new ParsingException("Tried to compact a node that does not have any " +
                                        "children.");
        }
        RecursiveNode node = (RecursiveNode) _here;
        // Counts the current byte as included only while unread bytes remain.
        _here.end(_buffer.hasRemaining());
        // consume all children into a bounding box
        if ( node._children.size() > 0 ) {
            // Begin and end start at the extreme values so the first child's bounds replace them.
            node._begin = Integer.MAX_VALUE;
            node._end = Integer.MIN_VALUE;
            for ( Node child : node._children ) {
                node._begin = Math.min(node._begin, child._begin);
                node._end = Math.max(node._end, child._end);
            }
        }
        else {
            node._end = node._begin;
        }
    }

    public void beginList(boolean inclusive, String list_delimiter) {
        _here.beginList(inclusive, list_delimiter);
    }

    public void beginNameValuePair(boolean inclusive ) throws ParsingException {
        _here.beginNameValuePair(inclusive);
    }

    public void beginNameValueAttributePair(boolean inclusive) throws ParsingException {
        _here.beginNameValueAttributePair(inclusive);
    }

    /**
     * Overrides the default type of the open scope, which sortByType later uses to place it.
     */
    public void annotate(FieldType type) {
        _here._annotation = type;
    }

    /**
     * Reorders children in place to the slots name, value, attributes, padding with nulls up to
     * three entries. For [Value, Name], padding gives [Value, Name, null], then Value swaps into
     * slot 1 to give [Name, Value, null].
     */
    private void sortByType(ArrayList<Node> children) {
        int names = 0, values = 0, attributes = 0;
        for ( Node child : children ) {
            if ( child == null ) { continue; }
            names = names + ((child._annotation == FieldType.Name) ? 1 : 0);
            values = values + ((child._annotation == FieldType.Value) ? 1 : 0);
            attributes = attributes + ((child._annotation == FieldType.Attributes) ? 1 : 0);
        }
        for ( int i = 0; children.size() < 3; i++ ) { children.add(null);}
        // The index moves on only when the entry is null, already in its slot, or its slot already
        // holds that type. This keeps duplicates from swapping back and forth.
        for ( int i = 0; i < children.size(); ) {
            if ( children.get(i) == null ) {
                i++;
            }
            else if ( children.get(i)._annotation == FieldType.Name  && i != 0
                    && (children.get(0) == null || children.get(0)._annotation != FieldType.Name) ) {
                Collections.swap(children, i, 0);
            }
            else if ( children.get(i)._annotation == FieldType.Value  && i != 1
                    && (children.get(1) == null || children.get(1)._annotation != FieldType.Value) ) {
                Collections.swap(children, i, 1);
            }
            else if ( children.get(i)._annotation == FieldType.Attributes  && i != 2
                    && (children.get(2) == null || children.get(2)._annotation != FieldType.Attributes) ) {
                Collections.swap(children, i, 2);
            }
            else { i++; }
        }
        // Duplicates and a missing name are only logged; the order is still returned.
        if ( values > 1 ) {
            Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple value fields.");
        }
        if ( attributes > 1 ) {
            Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple attribute fields.");
        }
        if ( names <= 0 ) {
            Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: No name field.", new IllegalStateException());
        }
    }

    /**
     * One open or closed scope, holding absolute begin and end indexes into the shared buffer. The
     * default methods are for leaves, which cannot open children.
     */
    private abstract class Node {
        protected RecursiveNode _parent;
        protected int _begin;
        protected int _end;
        /**
         * Defaults to the factory's field type as it is when the node is created.
         */
        protected FieldType _annotation = _field_type;

        public void begin(boolean inclusive) throws IllegalStateException {
            throw new IllegalStateException("Tried to create a branch from a leaf node.");
        }

        public void end(boolean inclusive) throws ParsingException {
            if ( _parent == null ) {
                throw new ParsingException("Tried to ascend from the root node.");
            }
            else {
                // Inclusive ends after the current byte, otherwise at it, so the span is begin up
                // to end, end excluded.
                _end = inclusive ? after() : before();
                _parent._children.add(this);
                _here = _parent;
            }
        }

        /**
         * Replaces the open scope with a fresh EncodedNode at the same begin and parent, carrying
         * the transform.
         */
        public void setEncoding(InvertableTransform encoding) throws IllegalStateException {
                EncodedNode node = new EncodedNode();
                node._parent = _parent;
                node._begin = _begin;
                node._transform = encoding;
                _here = node;
        }

        public void beginList(boolean inclusive, String list_delimiter) {
            throw new IllegalStateException("Tried to create a recursive branch from a leaf node.");
        }

        public void beginNameValuePair(boolean inclusive) throws IllegalStateException {
            throw new IllegalStateException("Tried to create a name-value branch from a leaf node.");
        }

        public void beginNameValueAttributePair(boolean inclusive) throws IllegalStateException {
            throw new IllegalStateException("Tried to create a name-value-attribute branch from a leaf node.");
        }

        /**
         * Slices the span from the buffer. The offset is relative to the parent's begin, so a leaf
         * must have a parent.
         */
        public ParsedBinaryFieldData result() throws TransformationException {
            BaseParsedFieldData rv = new BaseParsedFieldData(ByteBufferUtils.dice(_buffer, _begin, _end), 
            																_begin - _parent._begin);
            typify(rv);
            return rv;
        }

        /**
         * Adds both the node's annotation and the factory-wide type, skipping whichever is null.
         */
        public void typify(ParsedBinaryFieldData item) {
            if ( _annotation != null ) {
                item.addType(_annotation);
            }
            if ( _field_type != null ) {
                item.addType(_field_type);
            }
        }
    }
    
    /**
     * A scope that can hold nested scopes. Its result is a list of its children's results, in
     * closing order.
     */
    private class RecursiveNode extends Node {
        protected ArrayList<Node> _children = new ArrayList<Node>();
        private String _list_delimiter = null;

        /**
         * Opens a leaf as an EncodedNode with no transform, so it builds a plain leaf unless an
         * encoding is set.
         */
        public void begin(boolean inclusive) {
            Node node = new EncodedNode();
            node._parent = this;
            node._begin = inclusive ? before() : after();
            _here = node;
            // Throws if the new leaf would begin before this scope does.
            checkBeginConsistancy();
        }


        /**
         * The new list node keeps the delimiter for its own result.
         */
        public void beginList(boolean inclusive, String list_delimiter) {
            RecursiveNode node = new RecursiveNode();
            node._parent = this;
            node._begin = inclusive ? before() : after();
            _here = node;
            // The delimiter is recorded on the new list itself.
            node._list_delimiter = list_delimiter;
        }

        public void beginNameValuePair(boolean inclusive) {
            NameValuePairNode node = new NameValuePairNode();
            node._parent = this;
            node._begin = inclusive ? before() : after();
            _here = node;
        }

        public void beginNameValueAttributePair(boolean inclusive) {
            NameValueAttributePairNode node = new NameValueAttributePairNode();
            node._parent = this;
            node._begin = inclusive ? before() : after();
            _here = node;
        }

        /**
         * The root has no parent, so its offset is 0. Its list has no whole-list encoding.
         */
        public ParsedBinaryFieldData result() throws TransformationException {
            List<ParsedBinaryFieldData> items = new ArrayList<ParsedBinaryFieldData>();
            for ( Node node : _children ) {
                items.add(node.result());
            }
            ParsedListFieldData<ParsedBinaryFieldData> rv = 
            			new ParsedListFieldData(ByteBufferUtils.dice(_buffer, _begin, _end), 
                                                            _parent == null ? 0 : _begin - _parent._begin, 
                                                            items, 
                                                            null,
                                                            _list_delimiter);
            typify(rv);
            return rv;

        }
    }

    /**
     * A scope expected to close with exactly two children, a name and a value. Any other count
     * falls back to a plain list.
     */
    private class NameValuePairNode extends RecursiveNode {

        /**
         * A count other than two is logged child by child, then built as an ordinary list.
         */
        public ParsedBinaryFieldData result() throws TransformationException {
            if ( _children.size() != 2 ) {
                Debug.log.out("RecursiveFieldFactory.NameValuePairNode.result: malformed name-value pair.");
                for ( Node child : _children ) {
                    Debug.log.out("Child: "+child.result().getSliceOfValue().asCharBuffer().toString());
                }
                return super.result();
            }
            // Moves the name-annotated child to index 0 and the value to index 1 before building
            // the pair.
            sortByType(_children);
            BaseNameValueFieldData<ParsedBinaryFieldData> rv =
                    new BaseNameValueFieldData<ParsedBinaryFieldData>(ByteBufferUtils.dice(_buffer, _begin, _end),
                                                            _begin - _parent._begin,
                                                            _children.get(0).result(),
                                                            _children.get(1).result(),
                                                            null);
            typify(rv);
            return rv;
        }

        /**
         * A wrong child count is only reported, and the scope still closes.
         */
        public void end(boolean inclusive) throws ParsingException {
            if ( _children.size() != 2 ) {
                Debug.log.out("RecursiveFieldFactory.NameValuePairNode.end: malformed name-value pair.");
                new IllegalStateException().printStackTrace();
            }
            super.end(inclusive);
        }
    }

    /**
     * A scope for a name with an optional value and optional attributes, expecting two or three
     * children.
     */
    private class NameValueAttributePairNode extends RecursiveNode {
        public ParsedBinaryFieldData result() throws TransformationException {
            // end has already padded the children to at least three, so more than three here means
            // extra children.
            if ( _children.size() > 3 || _children.size() < 2 ) {
                Debug.log.out("RecursiveFieldFactory.NameValueAttributePairNode.result: malformed name-value-attribute pair.");
                for ( Node child : _children ) {
                    Debug.log.out("Child: "+child.result().getSliceOfValue().asCharBuffer().toString());
                }
                return super.result();
            }
            else {
                // After sorting, an empty value or attributes slot is null and is passed on as
                // null.
                sortByType(_children);
                ParsedBinaryFieldData name = _children.get(0).result();
                ParsedBinaryFieldData value = 
                		_children.get(1) == null ? null : _children.get(1).result();
                ParsedBinaryFieldData attributes = 
                		_children.get(2) == null ? null : _children.get(2).result();
                // The single name is wrapped as a one-element collection.
                NameValueAttributeFieldData<ParsedBinaryFieldData> rv = 
                		new NameValueAttributeFieldData<ParsedBinaryFieldData>(
                				ByteBufferUtils.dice(_buffer, _begin, _end),
                                                _begin - _parent._begin,
                                                Collections.singleton(name),
                                                value,
                                                attributes,
                                                null);
                typify(rv);
                return rv;
            }
        }

        /**
         * Sorts and pads before closing, so the slots are fixed when the parent later calls
         * result.
         */
        public void end(boolean inclusive) throws ParsingException {
            sortByType(_children);
            super.end(inclusive);
        }
    }

    /**
     * A leaf whose bytes may carry a reversible encoding. Without one it builds a plain leaf
     * through Node.result.
     */
    private class EncodedNode extends Node {
        private InvertableTransform _transform = null;
        /**
         * The encoded data is not typified, so annotations apply only to unencoded leaves.
         */
        public ParsedBinaryFieldData result() throws TransformationException {
            if ( _transform != null ) {
                BaseEncodedBinaryFieldData rv = new BaseEncodedBinaryFieldData(ByteBufferUtils.dice(_buffer,
                                                                                                            _begin,
                                                                                                            _end),
                                                                                            _begin - _parent._begin,
                                                                                            _transform);
                return rv;
            }
            else {
                return super.result();
            }
        }

        /**
         * Sets the transform on this node instead of replacing it, as Node.setEncoding does.
         */
        public void setEncoding(InvertableTransform encoding) throws IllegalStateException {
            _transform = encoding;
        }
    }

    private void checkBeginConsistancy() throws IllegalStateException {
        if ( _here._begin < _here._parent._begin ) {
            throw new IllegalStateException("Begins before parent.");
        }
    }
    
    /**
     * Throws unless every opened scope has been closed back to the root.
     */
    public ParsedBinaryFieldData result()
	throws ParsingException, TransformationException {
        if ( _here._parent != null ) {
            throw new ParsingException("Failed to close all recursive nodes.");
        }
        else {
            // The root spans up to just past the current byte.
            _here._end = after();
            Node node = _here;
            // A root with exactly one child returns that child's field directly instead of a
            // one-element list.
            if ( node instanceof RecursiveNode && ((RecursiveNode) node)._children.size() == 1 ) {
                node = ((RecursiveNode) node)._children.get(0);
            }
            ParsedBinaryFieldData field = node.result();
            if ( _field_type != null ) {
                field.addType(_field_type);
            }
            return field;
        }
    }

    /**
     * Set by the constructor after the root exists, and read when each later node is created and
     * in typify.
     */
    private FieldType _field_type = null;
}
