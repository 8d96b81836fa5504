/*
 * Builds Amazon launch recipes for the four HTTP load engines by reading one JSON file per engine
 * from the "ec2-user-data" configuration directory, and later turns a recipe's user-data script
 * into bytes for the instance. getUserDataEngines calls getUserDataEngine for each engine id.
 * getUserDataFor runs findInstallerUrl and puts the chosen installer URL into the script template.
 * findInstallerUrl first tries a lazily built, class-wide checker for the public release
 * installer, then an S3 development build. resetCachedResults discards that shared checker so the
 * next lookup builds a new one.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides engine launch recipes whose startup script is passed to the AMI
 * instance using the AMI's UserData property. The script is given the URL of
 * the Load Engine installer to download and run.
 * 
 * We'll call the engines "user-data engines" because of that.
 *
 */
public class UserDataEngines {

    /**
     * Only static members exist, so no instances are made.
     */
    private UserDataEngines() { }

    /**
     * A null name gives null rather than a File; any other name resolves inside the
     * "ec2-user-data" configuration location.
     */
    public static File getUserDataConfigurationFile(String name) {
	    if (name == null) {
            return null;
        }
		return new File(SystemProperties.getConfigFile("ec2-user-data"), name);
    }

    public static final String HTTP_TINY = "http-engine-tiny";
    public static final String HTTP_MEDIUM = "http-engine-medium";
    public static final String HTTP_HIGH_CPU = "http-engine-high-cpu";
    public static final String HTTP_HIGH_MEMORY = "http-engine-high-memory";
    
    public static AmazonAMICloudMachineLaunchRecipe getUserDataEngine(String engine_id, AmazonConfiguration account) {
        try {
            // The engine id picks the file, e.g. HTTP_TINY reads "http-engine-tiny.json"; the keys
            // it must hold are name, instance-type, amis, testcase-type and user-data.
            JSONObject engine_data = new JSONObject(FileUtilities.loadTextFile(getUserDataConfigurationFile(engine_id + ".json")));

            AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId());

            recipe.setName(engine_data.getString("name"));
            recipe.setInstanceType(engine_data.getString("instance-type"));
            // The "amis" object maps a region name to an AMI id, so the account's region decides
            // which image is launched; a missing region raises JSONException.
            recipe.setId(engine_data.getJSONObject("amis").getString(account.getRegion().getAWSRegionIdentifier().getName()));

            recipe.setTestcaseType(new TestcaseType(engine_data.getString("testcase-type")));
            // The "user-data" value is a file name in the same configuration directory; only the
            // File is stored here, and getUserDataFor reads it later.
            recipe.setUserData(getUserDataConfigurationFile(engine_data.getString("user-data")));
            return recipe;
        } catch (IOException ex) {
            Debug.log.out("Failed to load user data engine launch recipes - ", ex);
            // Disk failures are logged before wrapping, while JSON errors below are only wrapped;
            // both reach the caller unchecked.
            throw new RuntimeException("Problem with disk access, probably whie loading EC2 user data configuration - ", ex);
        } catch (JSONException ex) {
            throw new RuntimeException("Invalid syntax in user data configuration file - ", ex);
        }
    }

    /**
     * Throws NoSuchElementException from findInstallerUrl when neither installer location is
     * usable.
     */
    public static byte[] getUserDataFor(AmazonAMICloudMachineLaunchRecipe recipe, AmazonConnection conn) throws IOException {
        URL installer_url = findInstallerUrl(conn.getAccount());

        Debug.log.out("CloudEngine installer URL is: " + installer_url);

        String file = FileUtilities.loadTextFile(recipe.getUserData());
        // String.replace swaps every occurrence of the literal "$INSTALLER_URL" in the template,
        // not just the first.
        file = file.replace("$INSTALLER_URL", installer_url.toExternalForm());

        return file.getBytes("utf-8");
    }

    /**
     * The list order is medium, tiny, high CPU, high memory; a failure loading any one engine
     * throws and no list is returned.
     */
    public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(AmazonConfiguration account) {
        List<AmazonAMICloudMachineLaunchRecipe> engines = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();

        engines.add(getUserDataEngine(HTTP_MEDIUM, account));
        engines.add(getUserDataEngine(HTTP_TINY, account));
        engines.add(getUserDataEngine(HTTP_HIGH_CPU, account));
        engines.add(getUserDataEngine(HTTP_HIGH_MEMORY, account));
        
        return engines;
    }
    
    /**
     * Built on first use by getGlobalLinuxReleasedInstallerTester and shared by all accounts; both
     * methods that touch it are synchronized on the class.
     */
    private static IUrlChecker GLOBAL_LINUX_INSTALLER_URL_TESTER = null;

    public static synchronized void resetCachedResults() {
        GLOBAL_LINUX_INSTALLER_URL_TESTER = null;
    }
    
    private static URL findInstallerUrl(AmazonConfiguration account) throws NoSuchElementException {
        IUrlChecker release_url_checker = getGlobalLinuxReleasedInstallerTester();

        IUrlChecker.CheckResult result = release_url_checker.check();
        // A PRESENT release installer wins outright, so no S3 request is made.
        if (result == IUrlChecker.CheckResult.PRESENT) {
            return release_url_checker.getUrl();
        }

        LinkedList<URL> url_candidates = new LinkedList<URL>();
        // An UNKNOWN result is kept as a fallback in case the development build is not found; any
        // other result leaves the candidate list empty.
        if (result == IUrlChecker.CheckResult.UNKNOWN) {
            url_candidates.add(release_url_checker.getUrl());
        }

        // Check for an available development build S3 object
        try {
            IUrlChecker s3_installer_checker;
            // The object key is "development/" plus the versioned installer name, in the
            // distribution bucket's US region.
            s3_installer_checker = new S3UrlChecker(account, S3_DISTRIBUTION_BUCKET, S3_DISTRIBUTION_BUCKET_REGION, "development/" + getInstallerFileName());
            IUrlChecker.CheckResult s3_installer_result = s3_installer_checker.check();
            switch (s3_installer_result) {
                case PRESENT:
                    return s3_installer_checker.getUrl();
                default:
                // Fall through ...
            }
        } catch (RuntimeException ex) {
            // Log an error and continue to another URL checker
            Debug.log.out("UserDataEngines.findInstallerUrl() - error testing for development build:", ex);
        }

        // Reached only when neither check returned PRESENT, so the release URL is returned only
        // when its check was UNKNOWN.
        if (url_candidates.isEmpty()) {
            throw new NoSuchElementException("No available remote Load Engine installers for this version of Web Performance Tester");
        }
        return url_candidates.getFirst();
    }

    private static final String S3_DISTRIBUTION_BUCKET = "peltanor-distribution";
    private static final AmazonRegion S3_DISTRIBUTION_BUCKET_REGION = AmazonRegion.AZ_REGION_US;

    private static String getInstallerFileName() {
		// The name follows the running software version, e.g. "wploadengine-x64_<version>.tar.gz",
		// so each version looks up its own installer.
		return "wploadengine-x64_" + SystemProperties.getInstance().getSoftwareVersion().toString() + ".tar.gz";
    }

    private static final String PUBLIC_DISTRIBUTION_HOSTNAME = "downloads.example";

    private static synchronized IUrlChecker getGlobalLinuxReleasedInstallerTester() {
        if (GLOBAL_LINUX_INSTALLER_URL_TESTER == null) {
            try {
                // The URL is https on PUBLIC_DISTRIBUTION_HOSTNAME under "/release/", with the
                // same file name as the S3 development key.
                URL url = new URL("https", PUBLIC_DISTRIBUTION_HOSTNAME, "/release/" + getInstallerFileName());
                GLOBAL_LINUX_INSTALLER_URL_TESTER = new CachingUrlChecker(new UrlChecker(url));
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return GLOBAL_LINUX_INSTALLER_URL_TESTER;
    }
}
