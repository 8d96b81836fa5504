/*
 * Reads a saved list of values from a text file in the "lists" config folder and returns count
 * entries from it, either cycling in file order or picked at random, each passed through an
 * optional case edit. The static getListNames() builds the parallel filename and display-name
 * tables that the constructor and getIndex() look up by index, so it has to run before either of
 * them.
 */
package com.dalvinia.util.generators;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generate data from a pre-loaded list of saved values
 *
 */
@SuppressWarnings ({"deprecation","UnusedDeclaration"})
public class ListDataGenerator extends DataGenerator
{
    // list_index selects from LIST_FILENAMES, which stays null until getListNames() has filled it.
    public ListDataGenerator (int list_index, boolean randomize, int edit_mode)
    {
        _list_filename = LIST_FILENAMES[list_index];
        _randomize = randomize;
        _edit_mode = edit_mode;
    }

    public List generate (int count, AtomicBoolean keep_going)
    {
        List l;
        try {
            l = FileUtilities.readTextLines (new File (SystemProperties.getConfigFilePathName (FOLDER_NAME, _list_filename)));
            int a = l.size();
            // Drops null or empty lines and any line equal to the one just before it; after a
            // removal, i and a step back so the element shifted into slot i is checked next, e.g.
            // ["a","a","","b"] becomes ["a","b"].
            for (int i = 0; i < a; i++) {
                String s = (String) l.get (i);
                if ((s == null) || (s.length() == 0)) {
                    l.remove (i);
                    a--;
                    i--;
                    continue;
                }
                if ((i > 0) && (s.equals (l.get (i - 1)))) {
                    l.remove (i);
                    a--;
                    i--;
                }
            }
        } catch (IOException ex) {
            // A file that cannot be read is logged and gives an empty list rather than an
            // exception.
            Debug.log.out ("ListDataGenerator.generate() - cannot read source list: " + _list_filename, ex);
            return new ArrayList ();
        }

        if (_randomize)
            return generateRandomList (l, count, keep_going);
        return generateSequentialList (l, count, keep_going);
    }

    // Walks the list in order and wraps to the start, so with 3 entries and count 5 the indexes
    // used are 0,1,2,0,1; it stops early once keep_going turns false.
    private List generateSequentialList (List<String> list, int count, AtomicBoolean keep_going)
    {
        int n = list.size();
        List result = new ArrayList (count);
        int index = 0;
        for (int i = 0; (i < count) && (keep_going.get()); i++) {
            result.add (performEdit(list.get (index)));
            index++;
            if (index == n) index = 0;
        }

        return result;
    }

    // Picks with replacement from a time-seeded Random, so entries can repeat and runs differ.
    private List generateRandomList (List<String> list, int count, AtomicBoolean keep_going)
    {
        int n = list.size();
        List result = new ArrayList (count);
        Random r = new Random (System.currentTimeMillis());
        for (int i = 0; (i < count) && (keep_going.get()); i++) {
            result.add (performEdit(list.get (r.nextInt (n))));
        }

        return result;
    }

   // Any _edit_mode other than the three handled constants returns the string unchanged.
   private String performEdit(String s)
    {
       char firstChar;

       switch (_edit_mode) {
           // Lowercases the whole string and then forces the first char to upper case, so
           // "mcDONALD" becomes "Mcdonald"; charAt(0) relies on generate() having removed empty
           // lines.
           case EDIT_CAPITALIZE:
               // _buffer is transient, so it is null after deserialization and is created again on
               // first use.
               if (_buffer == null)
                   _buffer = new StringBuffer();
               else
                   _buffer.setLength(0);

               firstChar = s.charAt(0);
               _buffer.append(s.toLowerCase());
               if (Character.isUpperCase(firstChar))
                   _buffer.setCharAt(0, firstChar);
               else
                   _buffer.setCharAt(0, Character.toUpperCase(firstChar));
               return _buffer.toString();
           case EDIT_UPPERCASE:
               return s.toUpperCase();
           case EDIT_LOWERCASE:
               return s.toLowerCase();
           default:
               // EDIT_NONE: do nothing
               return s;
        }
    }

    public static String[] getListNames()
    {
        // Both tables are built once and share the same order, so index i names the same file in
        // each.
        if (LIST_NAMES == null) {
            File files[] = SystemProperties.getConfigFilesInFolder(FOLDER_NAME);
            LIST_NAMES = new String[files.length];
            LIST_FILENAMES = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                LIST_FILENAMES[i] = files[i].getName();
                // The base name is the text before the first '.'.
                String base_name = LIST_FILENAMES[i].substring(0, LIST_FILENAMES[i].indexOf("."));
                String translation = TextFactory.getText("ListDataGenerator." + base_name);
                // A lookup result that starts with "<" is treated as a missing translation, and
                // the base name is shown instead.
                if (translation.startsWith("<"))
                    LIST_NAMES[i] = base_name;
                else
                    LIST_NAMES[i] = translation;
            }
        }
        return LIST_NAMES;
    }

    public static int getIndex(ListDataGenerator gen)
    {
        for (int i = 0; i < LIST_FILENAMES.length; i++) {
            if (LIST_FILENAMES[i].equals(gen._list_filename))
                return i;
        }
        // If no filename matches, the first list is reported.
        return 0;
    }

    private String _list_filename;
    public boolean _randomize;
    public int _edit_mode = 0;
    public transient StringBuffer _buffer;

    private static String[] LIST_NAMES = null;
    private static String[] LIST_FILENAMES = null;

    static final long serialVersionUID = -7225278319143194530L;
    public static final String FOLDER_NAME = "lists";
    public static final int EDIT_NONE = 0;
    public static final int EDIT_CAPITALIZE = 1;
    public static final int EDIT_LOWERCASE = 2;
    public static final int EDIT_UPPERCASE = 3;
}
