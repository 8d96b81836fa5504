/*
 * Defines a think-time strategy, which maps a page's recorded think time to the delay used in
 * replay, and keeps a static registry of strategies shared by all callers. getGenerators builds
 * five built-ins once, then adds custom entries and the selected default from a serialized
 * preferences file; saveList writes back only what differs from the built-ins. addGenerator,
 * removeGenerator, restoreDefaults, isInDefaultList and saveList use lists that getGenerators
 * creates, so it must run first. Lookups and removals go by equals.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ThinkTimeGenerator implements Serializable
{
	public abstract long getThinkTime(long page_think_time);
	
	public abstract long getAverageThinkTime(long page_think_time);
	
	public static List<ThinkTimeGenerator> getGenerators()
	{
		// DEFAULT_GENERATORS marks the registry as built, so the built-ins and the file are loaded
		// only on the first call.
		if(DEFAULT_GENERATORS == null)
		{
			//	Build the built-in generators, with the recorded option first:
			//
			
			GENERATORS = new ArrayList<ThinkTimeGenerator>();
			ThinkTimeGenerator[] defaults = new ThinkTimeGenerator[] {
					new RecordedTTG(), new NoTTG(),
					new ProportionalRangeTTG(90, 120), new ProportionalRangeTTG(75, 150), new ProportionalRangeTTG(50, 200) };
			
			// The recorded strategy is both the reference saveList compares against and the
			// selection until the file sets another.
			DEFAULT = defaults[0];
			SELECTED_DEFAULT = defaults[0];
			DEFAULT_GENERATORS = new ArrayList<ThinkTimeGenerator>();
			for(ThinkTimeGenerator generator : defaults)
			{
				DEFAULT_GENERATORS.add(generator);
				GENERATORS.add(generator);
			}
			
			//	Now read custom values from the config file:
			//
			
			try
			{
				ArrayList<ThinkTimeGenerator> read_generators = new ArrayList<ThinkTimeGenerator>();
				File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
				if(file.exists())
				{
					ObjectInputStream in = new ObjectInputStream(
							new BufferedInputStream(new FileInputStream(file)));
					
					// The file holds two objects in this order, the selection then the custom
					// list, matching what saveList writes.
					SELECTED_DEFAULT = (ThinkTimeGenerator)in.readObject();
					read_generators = (ArrayList<ThinkTimeGenerator>)in.readObject();
					
					in.close();
				}
				
				// Custom entries are appended only after both reads succeed, so on a read error
				// only the built-ins are listed.
				for(ThinkTimeGenerator read_gen : read_generators)
					GENERATORS.add(read_gen);
			}
			catch(Exception e)
			{
				Debug.log.out("ThinkTimeGenerator.getGenerators() - unable to read config file", e);
			}
		}
		
		// The view wraps the current list object, so it stops tracking changes once
		// restoreDefaults swaps in a new list.
		return Collections.unmodifiableList(GENERATORS);
	}
	
	public static void restoreDefaults()
	{
		GENERATORS = new ArrayList<ThinkTimeGenerator>();
		for(ThinkTimeGenerator generator : DEFAULT_GENERATORS)
			GENERATORS.add(generator);
	}
	
	public static ThinkTimeGenerator getDefaultGenerator()
	{
		if(SELECTED_DEFAULT != null)
			return SELECTED_DEFAULT;

		return new RecordedTTG();
	}
	
	public static void addGenerator(ThinkTimeGenerator generator)
	{
		GENERATORS.add(generator);
	}
	
	public static boolean removeGenerator(ThinkTimeGenerator generator)
	{
		// An equal but distinct instance removes the listed one, and built-ins can be removed as
		// well.
		if(GENERATORS.contains(generator))
		{
			// Removing the selected default resets the selection to the first built-in entry.
			if(generator.equals(SELECTED_DEFAULT))
				SELECTED_DEFAULT = DEFAULT_GENERATORS.get(0);
			
			GENERATORS.remove(generator);
			return true;
		}
		
		return false;
	}
	
	public static void setDefault(ThinkTimeGenerator selected_generator)
	{
		SELECTED_DEFAULT = selected_generator;
	}
	
	public static boolean isDefault(ThinkTimeGenerator generator)
	{
		return generator.equals(SELECTED_DEFAULT);
	}
	
	public static boolean isInDefaultList(ThinkTimeGenerator generator)
	{
		return DEFAULT_GENERATORS.contains(generator);
	}
	
	public static void saveList()
	{
		try
		{
			File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
			// Built-ins are excluded by equals, so a custom range equal to a built-in one is not
			// saved.
			ArrayList<ThinkTimeGenerator> gens = new ArrayList<ThinkTimeGenerator>();
			
			//	Collect the custom values for the config file:
			//
			for(ThinkTimeGenerator generator : GENERATORS)
				if(!DEFAULT_GENERATORS.contains(generator))
					gens.add(generator);
			
			//	Write the file only if something differs from the defaults (and delete it if
			//	no custom values are in effect).
			//
			
			if(gens.size() != 0 || !SELECTED_DEFAULT.equals(DEFAULT))
			{
				ObjectOutputStream out = new ObjectOutputStream(
						new BufferedOutputStream(new FileOutputStream(file)));
				
				out.writeObject(getDefaultGenerator());
				out.writeObject(gens);
				out.close();
			}
			else
			{
				// E.g. with no custom entries and the recorded strategy still selected, the file
				// is deleted and the next start uses built-ins only.
				if(file.exists())
					file.delete();
			}
		}
		catch(Exception e)
		{
			Debug.log.out("ThinkTimeGenerator.saveList() - unable to write config file", e);
		}
	}
	
	private static ThinkTimeGenerator DEFAULT = null;
	private static ThinkTimeGenerator SELECTED_DEFAULT = null;
	private static ArrayList<ThinkTimeGenerator> GENERATORS = null;
	
	//	Tracks the default list of options the user can see and select:
	//
	private static ArrayList<ThinkTimeGenerator> DEFAULT_GENERATORS = null;
	private static final String CONFIG_FILE = "ThinkTimeGenerators.cfg";
	
	/**
	 * Subclass instances are stored in the config file, so a changed serial version ID makes saved
	 * files fail to read, which getGenerators logs and skips.
	 */
	private static final long serialVersionUID = -3269153069545535800L;
}
