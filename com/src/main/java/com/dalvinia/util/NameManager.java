/*
 * Produces unique names for copied or new items by adding or raising a bracketed index. parseName
 * splits a name such as "Report [3]" into a base and an index. synthesizeName finds the highest
 * index already used with the same base and adds one, and the other methods gather the current
 * names from items, collections or the repository before calling it. getCopiedItemName instead
 * builds names from a localized copy prefix via NameUtils.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameManager
{
	//Methods
	public static NameManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new NameManager();
		}
		return _instance;
	}
	/**
	 * Method used to generate a unique name for a copied item. 
	 * Uses NameUtils.genStartExp with a text prepend to indicate
	 * this is a copy action.
	 */
	public String getCopiedItemName(String old_name, List<String> current_names)
	{
		// Get copied testcases
		int max = 0;
		String starttext = getStartText();
		List<String> copied_list = new ArrayList<String>();
		// The first pass keeps only names that begin with the localized copy prefix; the second
		// pass narrows them to copies of this old name.
		for(int i=0; i<current_names.size(); i++)
		{
			String name = current_names.get(i);
			if(name.startsWith(starttext))
			{
				copied_list.add(current_names.get(i));
			}
		}
		final String regexp_text = NameUtils.genStartExp(getStartText() + " " + old_name);
		for(int i=0; i<copied_list.size(); i++)
		{
			String name = copied_list.get(i);
			// A name counts as an earlier copy when it starts with the generated prefix and ends
			// with "]"; the text in between is parsed as its index, and Integer.valueOf throws
			// NumberFormatException if that text is not a number.
			if((name.startsWith(regexp_text)) && (name.endsWith("]")))
			{
				Integer val = Integer.valueOf(name.substring(regexp_text.length(), name.length()-1));
				if(val > max)
				{
					max = val.intValue();
				}
			}
		}
		// The new name uses one more than the highest index found, or 1 when no copy matches.
		max++;
		String new_name = regexp_text + max + "]";
		return new_name;
	}
	public String getNewItemNameForInsertionInto(String desired_name, List<? extends iNamed> items)
	{
		ArrayList<String> names = new ArrayList<String>(items.size());
		for (iNamed item : items)
		{
			names.add(item.getName());
		}
		return NameUtils.getNewItemName(desired_name, names);
	}
	/**
	 * Get the text to tack on before the start of the testcase name when duplicating
	 * @return String
	 */
	private static String getStartText()
	{
		return TextFactory.getText("NameManager.preceding.text");
	}
	public static String synthesizeName(String original_name, Collection<String> current_names)
	{
		// A name not yet taken is returned unchanged, as the same String object.
		if (!current_names.contains(original_name))
		{
			return original_name;
		}

        ParsedName parsed_name = parseName(original_name);
        if (parsed_name == null)
        {
            parsed_name = new ParsedName();
            parsed_name._base_name = original_name;
        }
        // Only names with exactly the same base, compared case-sensitively, count. With "Test" and
        // "Test [2]" present, "Test" becomes "Test [3]", and a lone "Test" becomes "Test [1]".
        int max_index = 0;
        for (String name : current_names)
        {
            ParsedName reference_parsed_name = parseName(name);
            if (reference_parsed_name != null)
            {
                if (reference_parsed_name._base_name.equals(parsed_name._base_name))
                {
                    if (reference_parsed_name._index > max_index)
                    {
                        max_index = reference_parsed_name._index;
                    }
                }
            }
        }
        parsed_name._index = max_index + 1;

        return parsed_name.toString();
	}
    public static <N extends iNamed> void makeNameSafeForTargetCollection(N element, Collection<N> collection)
    {
        // The element must not be in the collection yet; otherwise its own name would count as a
        // clash.
        if (collection.contains(element))
        {
            throw new IllegalStateException("element should not yet have been added");
        }

        Set<String> collection_names = new LinkedHashSet<String>();
        for (iNamed collection_element : collection)
        {
            collection_names.add(collection_element.getName());
        }

        String original_name = element.getName();
        String synthesized_name = NameManager.synthesizeName(original_name, collection_names);
        // A reference comparison is enough here: synthesizeName returns the same String when the
        // name is free and a newly built one otherwise.
        if (original_name != synthesized_name)
        {
            element.setName(synthesized_name);
        }
    }
public static String synthesizeName(Repository repository)
{
    // Names from both testcase lists are pooled, skipping either list when it is null, so the new
    // recording name is unique across both.
    Collection test_cases = repository.getTestcaseList();
    Collection browser_test_cases = repository.getBrowserTestcaseList();
    Collection<String> names_in = new ArrayList<String>();
    if (test_cases != null)
    {
        for(ITestcase tc : (Collection<ITestcase>) test_cases)
        {
            names_in.add(tc.getName());
        }
    }
    if(browser_test_cases != null)
    {
        for(ITestcase tc : (Collection<ITestcase>) browser_test_cases)
        {
            names_in.add(tc.getName());
        }
    }
    // The localized "New_Recording" text is the base; it gets an index only when that name is
    // already taken.
    String base_name = TextFactory.getText("New_Recording");
    return NameManager.synthesizeName(base_name, names_in);
}
	public static class ParsedName implements Comparable<ParsedName>
    {
        @Override
        public int compareTo(ParsedName reference_name)
        {
            // Bases compare ignoring case and then indexes numerically, so "a [2]" sorts before "A
            // [10]".
            int ref_base_name_comparison = this._base_name.compareToIgnoreCase(reference_name._base_name);
            if (ref_base_name_comparison != 0)
            {
                return ref_base_name_comparison;
            }
            else
            {
                return Integer.valueOf(this._index).compareTo(reference_name._index);
            }
        }

        public String toString()
        {
            String result = this._base_name;
            // Index 0 means no index, so the base is printed alone.
            if (this._index != 0)
            {
                result += " [" + this._index + "]";
            }
            return result;
        }

        public String getBaseName()
        {
            return _base_name;
        }

        public String getTags()
        {
            return "";
        }

        public int getIndex()
        {
            return _index;
        }

        public String getIndexString()
        {
            if (_index == 0)
            {
                return "";
            }
            else
            {
                return " [" + _index + "]";
            }
        }

        String _base_name = "";
        int _index = 0;
    }
	public static ParsedName parseName(String name)
    {
        // The pattern trims the whitespace around the base and the index and needs a bracketed
        // index of 1-9 digits at the very end, so parseInt cannot overflow. "Page [12]" gives base
        // "Page" and index 12, while "Page [x]" or "Page" keep the whole string as the base with
        // index 0.
        final String my_regex = "^\\s*+(.+?)\\s*+\\[\\s*+(\\d{1,9})\\s*+\\]\\s*+$";
        final Pattern regex = Pattern.compile(my_regex);
        final Matcher matcher = regex.matcher(name);
        ParsedName parsed_name = new ParsedName();

        if (!matcher.matches())
        {
            parsed_name._base_name = name;
        }
        else
        {
            parsed_name._base_name = matcher.group(1);
            if (matcher.group(2) != null)
            {
                parsed_name._index = Integer.parseInt(matcher.group(2));
            }
        }
        return parsed_name;
    }
    private static NameManager _instance = null;
}
