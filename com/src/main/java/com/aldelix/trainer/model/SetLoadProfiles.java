package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

/**
 * Container for multiple load profiles.
 *
 */
public class SetLoadProfiles extends Set
{
	public SetLoadProfiles()
	{
		super();
	}

	/**
	 * Imports a Set of LoadProfiles, as found in Trainer 2.3 (or earlier)
	 * session files.
	 * 
	 * @param profiles_to_import
	 * @throws IllegalArgumentException if an element is not a LoadProfile
	 */
	public SetLoadProfiles(Set profiles_to_import)
	{
		super();
		Enumeration profiletor = profiles_to_import.elements();
		while (profiletor.hasMoreElements())
		{
			Object next_single_object = profiletor.nextElement();
			// A null element throws NullPointerException when the message is built, not
			// IllegalArgumentException.
			if (!(next_single_object instanceof LoadProfile))
			{
				String msg =
					"SetLoadProfiles() - unexpected element when importing 2.3(and earlier) file - expected a LoadProfile, found a "
						+ next_single_object.getClass().getName();
				Debug.log.out(msg);
				throw new IllegalArgumentException(msg);
			}
			addElement(next_single_object);
		}
	}

	/**
	 * Get the next free load profile name for this set.
	 */
	public String getNextProfileName()
	{
		// Create the next name to use
		// Starts at size + 1, so an unchanged set never has to search far.
		int profile_number = size() + 1;
		String next_profile_name = "Profile" + profile_number;
		Enumeration profiletor = elements();

		while (profiletor.hasMoreElements())
		{
			// Elements are cast to TestCase. When a name matches, the number is raised and the
			// scan starts again from the first element, so the new name is checked against every
			// profile.
			if (next_profile_name.equals(((com.aldelix.trainer.model.TestCase) profiletor.nextElement()).getName()))
			{
				profile_number++;
				next_profile_name = "Profile" + profile_number;
				profiletor = elements();
			}
		}

		return (next_profile_name);
	}

	/**
	 * Constructs a new load profile and adds it to this set. The name of the
	 * load profile is chosen automatically.
	 * 
	 * @return The new load profile.
	 */
	public LoadProfile createLoadProfile()
	{
		LoadProfile lp = new LoadProfile(getNextProfileName());
		addElement(lp);
		return lp;
	}

	/**
	 * Gets the load profile with the given name.
	 * 
	 * @param name
	 *            Load profile name.
	 * @return The load profile or null, if there isn't a load profile with
	 *         the given name in this container.
	 */
	public LoadProfile getLoadProfile(String name)
	{
		for (int i = 0; i < size(); i++)
		{
			LoadProfile lp = (LoadProfile)elementAt(i);
			// Throws NullPointerException when name is null and the set is not empty.
			if (name.equals(lp.getName()))
			{
				return lp;
			}
		}
		Debug.log.out("getLoadProfile - couldn't find " + name);
		return null;
	}

	static final long serialVersionUID = -2263356382382008022L;
}
