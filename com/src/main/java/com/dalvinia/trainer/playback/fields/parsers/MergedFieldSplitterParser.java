/*
 * Combines several pattern-based splitters into one string parser. Each splitter adds the child
 * ranges it finds in the same field value, the ranges are ordered with ParseResultComparator, and
 * overlapping ones are thinned out so the result is a list of non-overlapping children. Both the
 * identity and shouldParse are derived from the whole splitter set, so the set given to the
 * constructor decides whether this parser applies and how it is recognised later.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParseResultComparator;
import com.dalvinia.trainer.playback.fields.ParsedFieldData;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MergedFieldSplitterParser implements StringParser {

    private final Set<PatternizedParser> _splitters;

    public MergedFieldSplitterParser(Set<PatternizedParser> splitters) {
        // The set is stored as given, and its iteration order fixes the order of names in
        // getIdentity.
        _splitters = splitters;
    }

    @Override
    public String getName() {
        return "Merged Field Splitter";
    }

    @Override
    public ParserConfiguration getConfiguration() {
        return null;
    }

    @Override
    public FieldFacadeRelativeUID getIdentity() {
        // Joins each splitter's identity with "&", so splitters A and B give
        // "MergedFieldSplitter(A&B)" and an empty set gives "MergedFieldSplitter()".
        StringBuilder sb = new StringBuilder("MergedFieldSplitter(");

        boolean written = false;
        for (Parser parser : this._splitters) {
            if (written) sb.append("&");
            written = true;

            sb.append(parser.getIdentity().getValue());
        }

        sb.append(")");

        return new FieldFacadeRelativeUID(sb.toString());
    }

    @Override
    public boolean shouldParse(StringFieldFacade facade) {
        // Every splitter must accept the facade, so one refusal rejects the whole merge, while an
        // empty set accepts any facade.
        for (PatternizedParser splitter : this._splitters) {
            if (!splitter.shouldParse(facade)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ParsedStringFieldData parse(StringValueFieldData field) throws ParsingException {
        final String fieldval = field.getValue();

        // gather a list of all found children and then
        // sort those children by position
        List<ParsedStringFieldData> children = new ArrayList<>();
        for (PatternizedParser splitter : this._splitters) {
            // All splitters append into the same list, so children from different splitters may
            // overlap until removeConflicts runs.
            splitter.gatherChildren(fieldval, children);
        }

        Collections.sort(children, ParseResultComparator.INSTANCE);

        // remove conflicts from the list in sorted order
        removeConflicts(children);

        return new ParsedListStringFieldData(fieldval, 0, children);
    }

    /**
     * Removes conflicts from the list of children (assuming that the list has
     * been sorted in appropriate order).  A child overlapping the last kept
     * child is dropped.
     */
    private static void removeConflicts(List<? extends ParsedFieldData> children) {
        // Each child is checked only against the last kept one, which relies on the sort order:
        // with ranges (offset 0, length 5), (3, 1) and (6, 2), the second is dropped for
        // overlapping the first and the third is kept.
        ParsedFieldData prev = null;
        Iterator<? extends ParsedFieldData> fdit = children.iterator();

        while (fdit.hasNext()) {
            ParsedFieldData fd = fdit.next();

            if ((prev != null) && Coordinates1D.doRangesOverlap(prev.getSourceOffset(), prev.getSourceLength(), fd.getSourceOffset(), fd.getSourceLength())) {
                // conflict exists.  fd dropped, prev stays the same
                fdit.remove();
            }
            else {
                // no conflict
                prev = fd;
            }
        }
    }

}
