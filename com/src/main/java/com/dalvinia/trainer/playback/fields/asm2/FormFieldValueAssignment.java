/*
 * Assignment whose extractor reads a value from an HTML input field named by another field,
 * passing that field's current source and match_count to HtmlInputFieldExtractor.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HtmlInputFieldExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

public class FormFieldValueAssignment extends SingleExtractorAssignment {

    public FormFieldValueAssignment(AssignmentSource source, FieldFacade field_name, int match_count) {
        super(source);
        if(field_name == null) throw new NullPointerException("field name");
        _field_name = field_name;
        _match_count = match_count;
    }

    protected HttpExtractor createExtractor(String variable_name) {
        return new HtmlInputFieldExtractor(_field_name.getCurrentSource(true), variable_name, _match_count);
    }

    /**
     * Reports the name field as its one dependency, since createExtractor reads that field's
     * current source.
     */
    public Set<FieldFacade> getDependancies() {
        return Collections.singleton(_field_name);
    }

    /**
     * Two assignments are equal only when the inherited state, the name field and match_count all
     * agree; hashCode mixes the same parts.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!super.equals(o)) return false;

        FormFieldValueAssignment that = (FormFieldValueAssignment) o;
        return (_match_count == that._match_count) && (_field_name.equals(that._field_name));
    }

    @Override
    public int hashCode() {
        int r = super.hashCode();
        r ^= _field_name.hashCode();
        r += _match_count;
        return r;
    }

    private final FieldFacade _field_name;
    private final int _match_count;

}
