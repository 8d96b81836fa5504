package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ChromeResourceManager extends BrowserResourceManager {

    private File _user_profile_location;
    private BrowserContext _context;

    public ChromeResourceManager(BrowserContext context) {
        _context = context;
    }

    /*(non-Javadoc)
     * @see com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager#initializeVUResources()
     */
    @Override
    public void initializeVUResources() throws IOException {
        // createTempFile reserves a unique name as an empty file, so that file is deleted and a
        // directory of the same name is made in its place.
        File profile = File.createTempFile("WPVU-", null);
        if (profile.exists() && !profile.delete()) {
            throw new IOException("Unable to remove existing VU resource folder: " + profile.getAbsolutePath());
        }

        if (!profile.mkdir()) {
            throw new IOException("Unable to create VU resource folder: " + profile.getAbsolutePath());
        }

        // Set before the folder helpers are called, since they all resolve against this location
        // and would otherwise resolve against a null parent.
        _user_profile_location = profile;

        // mkdir fails if the folder already exists, so a second call on the same profile throws
        // rather than reusing it.
        File defaultDir = getDefaultFolder();
        if (!defaultDir.mkdir()) {
            throw new IOException("Unable to create folder: " + defaultDir.getAbsolutePath());
        }

        File downloadDir = getDownloadFolder();
        if (!downloadDir.mkdir()) {
            throw new IOException("Unable to create folder: " + downloadDir.getAbsolutePath());
        }

        // The context only learns the profile and download paths after every folder exists, so a
        // failed setup leaves it unchanged.
        _context.setUserProfileLocation(profile);
        _context.setDownloadLocation(downloadDir);
    }

    /*(non-Javadoc)
     * @see com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager#cleanupTestcaseResources()
     */
    @Override
    public void cleanupTestcaseResources() {
        // Nothing to clean when the profile was never initialized or has already been removed.
        File profile = getDefaultFolder();
        if (!profile.exists()) {
            return;
        }

        // delete the cookie database
        for (String fileName : Arrays.asList("Cookies", "Cookies-journal")) {
            File cookieFile = new File(profile, fileName);
            if (cookieFile.exists()) {
                if (!cookieFile.delete()) {
                    Debug.log.out("Unable to delete cookie file: " + cookieFile);
                }
            } else {
                // A missing cookie file is logged, not treated as an error.
                Debug.log.out("Unable to locate cookie file: " + cookieFile);
            }
        }

        // delete the contents of the cache folder
        FileUtilities.deleteDirectoryContents(getCacheFolder());

        // Downloads are cleared only when the context reports a downloads folder.
        if (_context.getDownloadsFolder() != null) {
            FileUtilities.deleteDirectoryContents(getDownloadFolder());
        }
    }

    private File getDefaultFolder() {
        return new File(_user_profile_location, "Default");
    }

    private File getDownloadFolder() {
        return new File(_user_profile_location, "Downloads");
    }

    private File getCacheFolder() {
        return new File(getDefaultFolder(), "Cache");
    }

    /*(non-Javadoc)
     * @see com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager#cleanupVUResources()
     */
    @Override
    public void cleanupVUResources() {
        // Removes the whole profile tree, including the Default, Cache and Downloads folders.
        removeFolder(_user_profile_location);
    }
}
