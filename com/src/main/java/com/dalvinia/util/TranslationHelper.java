package com.dalvinia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helper functions for handling translations of readable files into
 * multiple languages.
 *
 */
public class TranslationHelper
{
    /**
     * attempt to find the most specific file for the current locale
     * @param folder folder where file should be found
     * @param filename locale naive filename
     * @return a file best suited for the current locale, or <code>null</code> if none can be found
     */
    public static File getLocaleSpecificFile (String folder, String filename)
    {
        // Candidates run from most to least specific, so the first one present on disk wins and
        // the bare filename is tried last.
        Iterator i = calculateLocaleSpecificFilenames (filename).iterator();
        while (i.hasNext()) {
            File f = new File (folder, (String) i.next());
            if ( f.exists()) return f;
        }
        return null;
    }

    /**
     * get a list of progressively less narrow definitions of a filename. The actual best
     * match depends upon the files that are actually present in the folder
     *
     * @param filename name of file (minus language locator)
     * @return list of possible filenames, most specific (country variant locator) to least specific (no locator)
     */
    public static List<String> calculateLocaleSpecificFilenames (String filename)
    {
        return calculateLocaleSpecificFilenames (filename, Locale.getDefault());
    }

    /**
     * get a list of progressively less narrow definitions of a filename. The actual best
     * match depends upon the files that are actually present in the folder
     *
     * @param filename name of file (minus language locator)
     * @param locale locale used in filename
     * @return list of possible filenames, most specific (country variant locator) to least specific (no locator)
     */
    public static List<String> calculateLocaleSpecificFilenames (String filename, Locale locale)
    {
        // The last dot splits off the extension, so "a.b.txt" gives name "a.b" and extension
        // ".txt"; with no dot the extension is empty.
        int i = filename.lastIndexOf ('.');
        String name, extension;
        if (i >= 0) {
            name = filename.substring (0, i);
            extension = filename.substring (i, filename.length());
        } else {
            name = filename;
            extension = "";
        }

        List<String> result = new ArrayList<String> (4);
        String lang = locale.getLanguage();
        int lang_len = lang.length();
        String country = locale.getCountry();
        int country_len = country.length();
        String variant = locale.getVariant();
        int variant_len = variant.length();

        // Always try unlocalized
        result.add (filename);
        // With no language, country or variant the list holds only the unlocalized name.
        if ((lang_len + country_len + variant_len) == 0)
            return result;

        StringBuffer temp = new StringBuffer (name);
        temp.append ('_');
        temp.append (lang);
        // Each match is inserted at the front, which keeps the list ordered from most to least
        // specific.
        if (lang_len > 0)
            result.add (0, temp.toString() + extension);

        if ((country_len + variant_len) == 0)
            return result;

        // The separator goes in even when the country is empty, so a locale with only a language
        // and a variant yields "name_en__var.ext".
        temp.append ('_');
        temp.append (country);
        if (country_len > 0)
            result.add (0, temp.toString() + extension);

        if ( variant_len == 0)
            return result;

        temp.append ('_');
        temp.append (variant);
        result.add (0, temp.toString() + extension);

        return result;
    }
}
