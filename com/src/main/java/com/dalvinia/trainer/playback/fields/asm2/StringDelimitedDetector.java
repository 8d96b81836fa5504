/*
 * Detects values that appear between a configured prefix and suffix, but only for the field whose
 * name equals field.name. The constructor reads the delimiters and the name and builds a
 * constant-delimiter assignment factory. findAssignments checks the field by name, then hands the
 * delimiters and the factory to the base class search.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * A useful detector for application-specific values.
 */
public class StringDelimitedDetector extends DelimitedDetectorBase implements FieldAssignmentDetector {

    /**
     * Accepts the full class name exactly, or the alias "sdd" in any letter case.
     */
    static boolean isDetectorType(String detector_name) {
        return "StringDelimitedDetector".equals(detector_name) || "sdd".equalsIgnoreCase(detector_name);
    }

    public StringDelimitedDetector(Properties p) {
        super(p);

        // A missing string.prefix, string.suffix or field.name raises NullPointerException inside
        // this block, which is turned into IllegalArgumentException. The delimiters are encoded
        // with the platform default charset.
        try {
            _prefix = p.getProperty("string.prefix").getBytes();
            _suffix = p.getProperty("string.suffix").getBytes();

            _field_name = (p.getProperty("field.name"));

            if(_field_name == null) throw new NullPointerException();
        } catch(NullPointerException e) {
            throw new IllegalArgumentException("The values string.prefix, string.suffix, detector.name, and field.name must be defined.");
        }

        this._factory = new ConstantDelimitedAssignmentFactory(_prefix, _suffix);
    }

    /**
     * Only a value child inside a name/value pair, compared by the pair's name text, or a plain
     * field, compared by its display name, can match. The comparison is exact and case-sensitive.
     */
    public boolean canOperateOn(FieldFacade field_facade) {
        String name = field_facade.getDisplayName();

        FieldFacade parent = field_facade.getParent();
        if(parent instanceof NameValueFieldFacade) {
            if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
                return false;
            } else {
                name = ((NameValueFieldFacade)parent).getName().getStringValue();
            }
        } else if(field_facade instanceof NameValueFieldFacade) {
            return false;
        }

        return _field_name.equals(name);
    }

    public void findAssignments(FieldSource field_source, AssignmentSource source, AssignmentCollector collector) {
        FieldFacade field_facade = field_source.getField();

        if(canOperateOn(field_facade)) {
            findAssignments(field_source, source, collector, _prefix, _suffix, _factory);
        }
    }

    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    private final AssignmentFactory _factory;

    protected final String _field_name;

    private final byte[] _prefix;
    private final byte[] _suffix;
}
