/*
 * Turns a custom rule's properties into a StickyRegExAssignmentDetector that reads one attribute
 * value from an XML or HTML start tag, identified by the tag name and its key attributes.
 * makeRegex builds a pattern whose group 1 captures the searched attribute and whose groups 2
 * onward capture the key attributes in list order. makeDetector then layers the pattern, the group
 * count, stickiness and defaults over the given properties.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class FindXMLTagByNameAndAttributesDetector {

    public static boolean isDetectorType(String detector_type) {
        return "FindXMLTagByNameAndAttribute".equals(detector_type);
    }

    public static StickyRegExAssignmentDetector makeDetector(boolean double_quoted, Properties p, FieldAssignmentDetectorContext context) {
        String tag_name = p.getProperty("tag-name");
        List<String> key_attr_names = CustomFieldConfigurationRule.getList(p, "key-attribute-names");
        String search_attr_name = p.getProperty("search-attribute-name");
        String search_regex = makeRegex(double_quoted, tag_name, key_attr_names, search_attr_name);
        String constraint_content_type_pattern = p.getProperty("content_type.pattern");
        String unescape_source_constraint = p.getProperty("unescape.source");
        // The original properties become defaults, so settings made here take precedence while
        // every other key still resolves from p.
        Properties np = new Properties(p);
        np.setProperty("search.pattern", search_regex);

        // One group for the searched attribute plus one for each key attribute.
        np.setProperty("groups.count", Integer.toString(key_attr_names.size()+1));

        if(constraint_content_type_pattern == null) {
            np.setProperty("content_type.pattern", ".*(xml|html).*");
        }
        if(unescape_source_constraint == null) {
            np.setProperty("unescape.source", "Only HTML");
        }

        // Key attribute groups 2 onward are marked sticky; group 1 is not.
        for(int x = 0; x < key_attr_names.size(); x++) {
            np.setProperty("group"+(x+2)+".sticky", "true");
        }
            
        // custom-name is set only for zero, one or two key attributes; with more, none is set
        // here.
        if(key_attr_names.size() == 0) {
            np.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.0key.v1|"+tag_name+"|"+search_attr_name);
        } else if(key_attr_names.size() == 1) {
            np.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.1key.v1|"+tag_name+"|"+search_attr_name+"|"+key_attr_names.get(0));
        } else if(key_attr_names.size() == 2) {
            np.setProperty("custom-name", "FindXMLTagByNameAndAttributesDetector.2key.v1|"+tag_name+"|"+search_attr_name+"|"+key_attr_names.get(0)+"|"+key_attr_names.get(1));
        }

        return new StickyRegExAssignmentDetector(np, context);
    }


    private static final String BEGIN_TAG = "(?s)<";
    private static final String WHITESPACE = "\\s*+";
    private static final String BEGIN_ATTRS = "(?:";
    private static final String END_ATTRS = ")++";
    private static final String ANY_ATTR_DOUBLE = "[^\\s\\=<>\"\']++\\s*+\\=\\s*+\"[^\"]++\"";
    private static final String ANY_ATTR_SINGLE = "[^\\s\\=<>\"\']++\\s*+\\=\\s*+\'[^\']++\'";
    private static final String END_TAG = "/?>";
    private static final String EQUALS_A_THING_DOUBLE = "\\s*+\\=\\s*+\"([^\"]++)\"";
    private static final String EQUALS_A_THING_SINGLE = "\\s*+\\=\\s*+\'([^\']++)\'";

    /**
     * Example: double-quoted, tag input, key name and search value give a pattern that matches
     * <input type="hidden" name="sid" value="abc"/> with group 1 abc and group 2 sid, whatever the
     * attribute order. Named alternatives come before the catch-all ones, so a named attribute in
     * the chosen quote style is captured before the catch-all can consume it; the catch-all
     * accepts both quote styles. Possessive quantifiers never backtrack into an earlier choice,
     * and quoting makes the names match literally.
     */
    public static String makeRegex(boolean double_quoted, String tag_name, List<String> key_attr_names, String search_attr_name) {
        StringBuilder sb = new StringBuilder();
        sb.append( BEGIN_TAG );
        sb.append( WHITESPACE );
        sb.append( Pattern.quote(tag_name) );
        sb.append( WHITESPACE );
        sb.append( BEGIN_ATTRS );

        if(!double_quoted) {
            sb.append( Pattern.quote(search_attr_name) ).append( EQUALS_A_THING_SINGLE ).append( "|" );
        } else {
            sb.append( Pattern.quote(search_attr_name) ).append( EQUALS_A_THING_DOUBLE ).append( "|" );
        }
        for(String aname : key_attr_names) {
            if(!double_quoted) {
                sb.append(Pattern.quote(aname)).append(EQUALS_A_THING_SINGLE).append("|");
            } else {
                sb.append(Pattern.quote(aname)).append(EQUALS_A_THING_DOUBLE).append("|");
            }
        }
        sb.append( ANY_ATTR_SINGLE );
        sb.append( "|" );
        sb.append( ANY_ATTR_DOUBLE );
        sb.append( "|" );
        sb.append( "\\s++" );
        sb.append( END_ATTRS );
        sb.append( END_TAG );

        return sb.toString();
    }
}
