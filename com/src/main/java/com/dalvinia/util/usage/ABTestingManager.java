package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public class ABTestingManager {

	private ABTestingManager(File ab_preferences_file) {
		_ab_preferences_file = ab_preferences_file;
	}

	private final File _ab_preferences_file;

	/**
	 * Returns true if the user has preference A, and false otherwise.
	 * @return true for preference A, false for preference B
	 */
	public boolean getCurrentABPreference() {
		return getCurrentABPreference(A, B);
	}

	private boolean getCurrentABPreference(String a_name, String b_name) {

		// If we aren't in A or B, then choose in randomly
		String AOrB;
		if (!_ab_preferences_file.exists()) createABPreference(a_name, b_name);

		// The file may hold anything, such as a hand edit or a failed earlier write, so its
		// contents are checked against both names before use.
		AOrB = readABPreference();
		if (!a_name.equals(AOrB) && !b_name.equals(AOrB)) {
			// Rewriting once with a fresh random choice recovers from a corrupt file; a second
			// failure is reported below rather than retried.
			createABPreference(a_name, b_name);
			AOrB = readABPreference();
		}

		// If the preference still can't be read, report a problem.
		if (!a_name.equals(AOrB) && !b_name.equals(AOrB)) {
			UsageLoggingManager.getInstance().getSessionLog().setABTestingMode("problem");
		}
		else {
			UsageLoggingManager.getInstance().getSessionLog().setABTestingMode(AOrB);
		}
		
		// Any value other than the A name, including null from a failed read, counts as preference
		// B.
		return a_name.equals(AOrB);
	}


	private void createABPreference(String a_name, String b_name) {
		// Each side has about a 50 percent chance; the choice is then kept in the file so later
		// runs keep the same side.
		String choice = (Math.random() >= 0.5) ? a_name : b_name;
		Debug.log.out("ABTestingManager: Choosing whether or not we are A or B.  Choose '" + choice + "'.");	    
		try {
			FileUtilities.saveTextFile(_ab_preferences_file, choice);
		} catch (IOException e) {
			Debug.log.out("ABTestingManager - ", e);
		}	    
	}

	private String readABPreference() {
		String AOrB = null;
		try {
			AOrB = FileUtilities.loadTextFile(_ab_preferences_file);
			Debug.log.out("ABTestingManager: We are '" + AOrB + "'.");
		} catch (IOException e) {
			Debug.log.out("ABTestingManager - ", e);
		}
		return AOrB;
	}


	/**
	 * Creates a manager that keeps its preference in "ab.txt" in the preferences folder.
	 * @return a new manager instance.
	 */
	public static ABTestingManager getInstance() {
		File pref_folder =  WPTFileUtilities.getPrefsFolder();
		// The mkdir result is not checked; if it fails, the later write fails and is only logged.
		if (false == pref_folder.exists())
			pref_folder.mkdir();

		File ab_preferences_file = new File(pref_folder, "ab.txt");

		return new ABTestingManager(ab_preferences_file);
	}



	public static final String A = "a" ;
	public static final String B = "b" ;
}
