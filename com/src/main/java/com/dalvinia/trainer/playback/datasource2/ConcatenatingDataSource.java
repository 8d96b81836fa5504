/*
 * Combines an ordered array of child data sources into one sequence. It writes an optional prefix,
 * then each child with an optional separator between neighbours, then an optional suffix, all into
 * the same assembler. insert, remove and append never change this instance: they build a new one
 * through a copy context and carry the three delimiters over. Reference replacement walks the
 * children and the delimiters, and builds a new container only when some reference came back
 * different; an emptied automatic container disappears entirely. Equality and hashing cover the
 * children array and all three delimiters.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Writes the wrapped sources one after another, optionally preceded by a prefix,
 * separated by an interspersed source and followed by a suffix.
 */
public class ConcatenatingDataSource<Implementation extends IDataSourceAssembler> extends
        AbstractCompoundDataSource<Implementation> {
    /**
     * Children in write order, stored as the array that was passed, without a copy; the
     * constructor guarantees no element is null.
     */
    private final DataSource<Implementation>[] _sources;

    public ConcatenatingDataSource(DataSourceInitializer initializer, DataSource<Implementation>... sources) {
        this(initializer, null /* prefix */, null /* intersperse */, null /* suffix */, sources);
    }

    /**
     * Converts the list to an array and delegates to the varargs constructor, so the result has no
     * delimiters.
     */
    public ConcatenatingDataSource(DataSourceInitializer initializer, List<? extends DataSource> sources) {
        this(initializer,
                sources.toArray(new DataSource[sources.size()]));
    }

    private ConcatenatingDataSource(DataSourceInitializer initializer, DataSource<Implementation> prefix,
            DataSource<Implementation> intersperse, DataSource<Implementation> suffix, DataSource<Implementation>... sources) {
        super(initializer);

        // Only the first null is reported: children {a, null, b} fail with "Null source at index
        // 1". Delimiters may be null, which means they are omitted.
        int invalidIndex = ArrayUtils.indexOf(sources, null);
        if (invalidIndex >= 0) {
            throw new NullPointerException("Null source at index " + invalidIndex);
        }

        _sources = sources;
        this._prefix = prefix;
        this._intersperse = intersperse;
        this._suffix = suffix;
    }

    /**
     * Sequence that writes the prefix, an interspersed source between each given wrapped source, and the suffix.
     */
    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> createDelimitedListContainer(
            DataSourceInitializer initializer,
            DataSource prefix, DataSource intersperse, DataSource suffix) {
        // The container starts with zero children, which are added later through append or insert;
        // those keep these delimiters.
        return new ConcatenatingDataSource<Implementation>(
                initializer,
                prefix, intersperse, suffix,
                new DataSource[0]);
    }

    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> createAppendedListContainer(DataSourceInitializer initializer,
            String delim) {
        // The same source serves as prefix and separator: with delim "," and children a, b the
        // output is ",a,b", and with no children it is just ",".
        FixedValueSource delimSrc = new FixedValueSource(initializer, delim);
        return createDelimitedListContainer(initializer, delimSrc, delimSrc, null);
    }

    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> createPrependedListContainer(DataSourceInitializer initializer,
            String delim) {
        FixedValueSource delimSrc = new FixedValueSource<Implementation>(initializer, delim);
        // Separator and suffix share the source: children a, b give "a,b,", and no children still
        // give ",".
        return createDelimitedListContainer(initializer, null, delimSrc, delimSrc);
    }

    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> createInterspersedListContainer(DataSourceInitializer initializer,
            String delim) {
        FixedValueSource delimSrc = new FixedValueSource<Implementation>(initializer, delim);
        // Separator only: children a, b give "a,b", and zero or one child adds no delimiter at
        // all.
        return createDelimitedListContainer(initializer, null, delimSrc, null);
    }

    @Override
    public void write(Implementation writer) throws OutOfDataError {
        // Prefix and suffix are written even when there are no children.
        if (_prefix != null) {
            DataSourceAssembler.write(writer, _prefix);
        }

        int nextIdx = 0;

        // The first child is written without a separator in front, so separators appear only
        // between neighbours: one child gets none, three children get two.
        if (nextIdx < _sources.length) {
            DataSourceAssembler.write(writer, _sources[nextIdx++]);
        }

        for (; nextIdx < _sources.length; nextIdx++) {
            if (_intersperse != null) {
                DataSourceAssembler.write(writer, _intersperse);
            }
            DataSourceAssembler.write(writer, _sources[nextIdx]);
        }

        if (_suffix != null) {
            DataSourceAssembler.write(writer, _suffix);
        }
    }

    /**
     * Utility to produce useful string representations.
     */
    @Override
    public String toString() {
        // Constants contribute the raw bytes of their value's whole backing array, decoded with
        // the platform default charset, and nested concatenations are inlined. Every other child
        // is bracketed. Delimiters are left out, and the result is trimmed.
        String output = "";
        for (DataSource source : _sources) {
            if (source instanceof ConstantDataSource) {
                output += new String(((ConstantDataSource) source).getValue().array());
            } else if (source instanceof ConcatenatingDataSource) {
                output += source.toString();
            } else {
                output += "[" + source.toString() + "]";
            }
        }
        return output.trim();
    }

    /**
     * An index outside 0..length()-1 throws ArrayIndexOutOfBoundsException.
     */
    public DataSource<Implementation> getSource(int idx) {
        return _sources[idx];
    }

    public int length() {
        return _sources.length;
    }

    public ConcatenatingDataSource<Implementation> insert(int pos, DataSource... sources) {
        // The new instance takes its context from a copy of this one and keeps all three
        // delimiters.
        return new ConcatenatingDataSource<Implementation>(
                DataSourceInitializer.createCopyContext(this),
                _prefix, _intersperse, _suffix, (DataSource<Implementation>[]) ArrayUtils.insert(_sources, sources, pos));
    }

    public ConcatenatingDataSource remove(int idx) {
        return new ConcatenatingDataSource<Implementation>(DataSourceInitializer.createCopyContext(this),
                _prefix, _intersperse, _suffix, ArrayUtils.removeIndex(_sources, idx));
    }

    public ConcatenatingDataSource append(DataSource src) {
        // Inserting at position length() places the source after the last child.
        return insert(length(), src);
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext context) {
        // A mutable copy, so the iterator can replace or drop children without touching _sources.
        List<DataSource<Implementation>> copy = new ArrayList<DataSource<Implementation>>(Arrays.asList(_sources));
        // These stay null when the original delimiter is null, so absent delimiters remain absent
        // in the rebuilt container.
        DataSource<Implementation> newPrefix = null;
        DataSource<Implementation> newIntersperse = null;
        DataSource<Implementation> newSuffix = null;

        boolean changed = false;

        ListIterator<DataSource<Implementation>> srcItr = copy.listIterator();
        while (srcItr.hasNext()) {
            DataSource<Implementation> oldSource = srcItr.next();
            DataSource<Implementation> newSource = (DataSource<Implementation>) oldSource.replaceReferences(context);
            // Note: changed can be based on an instance comparison because replaceReferences() doesn't return an instance
            // unless it has to
            if (oldSource != newSource) {
                changed = true;
                // A null replacement drops the child, shortening the list instead of leaving a
                // null, which the constructor would reject.
                if (newSource == null) {
                    srcItr.remove();
                } else {
                    srcItr.set(newSource);
                }
            }
        }

        // Check Delims for changes.
        if (_prefix != null) {
            // A delimiter replaced by null is omitted from the rebuilt container.
            newPrefix = (DataSource<Implementation>) _prefix.replaceReferences(context);
            if (newPrefix != _prefix) {
                changed = true;
            }
        }
        if (_intersperse != null) {
            newIntersperse = (DataSource<Implementation>) _intersperse.replaceReferences(context);
            if (newIntersperse != _intersperse) {
                changed = true;
            }
        }
        if (_suffix != null) {
            newSuffix = (DataSource<Implementation>) _suffix.replaceReferences(context);
            if (newSuffix != _suffix) {
                changed = true;
            }
        }

        // Returning this tells the caller nothing changed, which avoids building a needless copy.
        if (changed == false) {
            // Indicate that no internal modifications were required
            return this;
        }

        // Only the old prefix and suffix are checked here, and the separator is ignored because it
        // is written only between children. With no children left and no prefix or suffix, the
        // container would write nothing, so an automatically authored one is dropped.
        if (copy.isEmpty() && _prefix == null && _suffix == null
                && AutomatedDataSourceAuthor.Automatic.equals(DataSourceAnalyzer.getAuthor(this))) {
            // It was originally all automatic, leave no trace behind
            return null;
        }

        return new ConcatenatingDataSource<Implementation>(
                DataSourceInitializer.createCopyContext(this),
                newPrefix, newIntersperse, newSuffix,
                copy.toArray(new DataSource[0]));
    }

    @Override
    public List<DataSource<Implementation>> getReferences() {
        // Children come first in order, followed by whichever delimiters are present.
        ArrayList<DataSource<Implementation>> result = new ArrayList<DataSource<Implementation>>();
        result.addAll(Arrays.asList(_sources));
        if (_prefix != null) {
            result.add(_prefix);
        }
        if ( _intersperse != null) {
            result.add(_intersperse);
        }
        if (_suffix != null) {
            result.add(_suffix);
        }
        return result;
    }

    public Collection<DataSource<Implementation>> getElements() {
        // A read-only view backed directly by the children array; delimiters are excluded.
        return Collections.unmodifiableList(Arrays.asList(_sources));
    }

    public boolean hasListDelimiters() {
        return _prefix != null || _suffix != null || _intersperse != null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            // Never equal.
            return false;
        }

        if (o == this) {
            return true;
        }

        // The classes must match exactly, so an instance of a subclass is never equal to a plain
        // instance.
        if (o.getClass() != this.getClass()) {
            return false;
        }
        ConcatenatingDataSource other = (ConcatenatingDataSource<?>) o;

        // Children are compared element by element in order, so the same children in a different
        // order are not equal.
        return Arrays.equals(_sources, other._sources)
                && Utils.equal(_prefix, other._prefix)
                && Utils.equal(_intersperse, other._intersperse)
                && Utils.equal(_suffix, other._suffix);
    }

    @Override
    public int hashCode() {
        // Adds the hashes of the delimiters that are present and the class name, all from fields
        // that equals also compares, so equal objects get equal codes.
        int code = Arrays.hashCode(_sources);
        if (_prefix != null) {
            code += _prefix.hashCode();
        }
        if (_intersperse != null) {
            code += _intersperse.hashCode();
        }
        if (_suffix != null) {
            code += _suffix.hashCode();
        }
        code += this.getClass().getName().hashCode();
        return code;
    }
    /**
     * Optional delimiters, written before all children, between neighbours and after all children
     * respectively; null means omitted.
     */
    private final DataSource<Implementation> _prefix;
    private final DataSource<Implementation> _intersperse;
    private final DataSource<Implementation> _suffix;
    private static final long serialVersionUID = -6301479593476621456L;
}
