package com.aldelix.io;

import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * A set of methods used to manage files maintained by WPT within
 * the user's home dir
 */
public class WPTFileUtilities
{
    /**
     * A set of utility methods that can be used to save an
     * object to a file.  The file store the object as a
     * serialized object.
     *
     * @param object     object to save to the file
     * @param file       file to save object to
     * @throws IOException thrown when there's a problem
     *                     writing to the file.
     */
    public static void saveObjectToFile(Serializable object, PreferenceFile file) throws IOException
    {
        // Opening the destination creates the file, which is why failures below must delete it.
        OutputStream bos = file.openDestination();

		/* Once the bos is opened, and the file is created, we
		 * need to delete the file if there's some sort of error
		 */
		try
		{
            // Closing the ObjectOutputStream flushes the buffer and closes bos as well.
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos, 2048));
            //Serialize the object
            oos.writeObject(object);
            oos.close();
		}
		catch (IOException e)
		{
			/* Close the stream ignoring any error produced, 
			   since we're going to delete the file anyway. */
			try
			{ 
				// Closes the raw stream, since oos may not exist if construction failed.
				bos.close();
			}
			catch (IOException e1)
			{
				;
			}
                
			// Removes the partial file so a later read does not find a truncated object.
			file.deleteDestination();
			// Rethrows the first error; any error from close is dropped.
			throw e;
		}
	}

    /**
     * A set of utility methods that can be used to read an
     * object that has been saved to a file.
     *
     * @param url  file to read the object from
     * @return     object read from the file
     * @throws ClassNotFoundException if the serialized class doesn't match the one from which
     *                                the serialization was performed
     * @throws IOException            thrown when there's an error reading from the file
     */
	public static Object readObjectFromFile(URL url) throws ClassNotFoundException, IOException
	{
		//Open the file containing the persisted object
		InputStream bis = url.openStream();

		try
		{
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(bis, 2048));
            Object  object = ois.readObject();
            // This also closes bis; a ClassNotFoundException from readObject does not reach the
            // close in the catch below.
            ois.close();

            return object;
		}
		catch (IOException e)
		{
			//	Close the stream ignoring any error produced
			try
			{ 
				bis.close();
			}
			catch (IOException e1)
			{
				;
			}
			throw e;
		}
	}

	/**
	 * If it does not already exist, this call creates a directory .peltanor in $HOME
	 * where WPT stores local files related to its operation.
	 */
	public static File getPrefsFolder()
	{
		File prefsFolder = PREFS_FOLDER_PATH.getFile();

		//Create this folder if it does not already exist
		if (!prefsFolder.exists())
		{
			// Returns null when the folder cannot be created; only the last path element is
			// created, not any missing parents.
			if (!prefsFolder.mkdir())
				return null;
		}

		return prefsFolder;
	}

    private static final String WP_FOLDER = ".peltanor";

	/**
	 * Resolved against the user's home directory as a path named .peltanor.
	 */
	public static final SimpleFilePath PREFS_FOLDER_PATH = new FilePath(SystemFileBase.USER_HOME, WP_FOLDER);
}
