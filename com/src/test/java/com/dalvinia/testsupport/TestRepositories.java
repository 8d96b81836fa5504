package com.dalvinia.testsupport;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Builds a .wpt repository the way RepositoryCreationJob (peltanor) does: a testcase
 * recorded from the given URLs by UrlListTestcaseBuilder (the URLs are fetched now), plus a load
 * profile running that testcase.
 */
public class TestRepositories {

    private TestRepositories() {
    }

    /**
     * Creates and saves the repository file. The profile holds one LoadProfileEntry for the
     * testcase; it starts the given users at once and runs for durationMillis.
     */
    public static WptRepository create(File file, String testcaseName, String profileName,
            int users, long durationMillis, String... urls) throws Exception {
        WptRepository repository = new WptRepository();
        // The repository is saved empty first, so it has its file before the testcase is built and
        // added.
        repository.save(file);
        // The builder fetches every URL now, so the site must serve them at this point.
        HTTPTestCase testcase = new UrlListTestcaseBuilder(repository, testcaseName, urls).build();

        LoadProfile profile = new LoadProfile(profileName);
        LegacyTestPlan testplan = LegacyTestPlan.createDefault();
        // No ramp, and initial equals maximum: all users start at once. Example: users 5 and
        // durationMillis 2000 run 5 users from the start for 2 s.
        testplan.setInitialVUs(users);
        testplan.setRampVUs(0);
        testplan.setRampMilliseconds(0);
        // Hold and load test time both equal durationMillis.
        testplan.setHoldMilliseconds(durationMillis);
        testplan.setLoadtestMilliseconds(durationMillis);
        testplan.setMaximumVUs(users);
        profile.setTestPlan(testplan);
        // The duration configuration is given the same length as the test plan.
        profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(durationMillis, Duration.Unit.MILLISECONDS)));
        profile.add(new LoadProfileEntry(testcase));
        repository.addProfile(profile);
        // Saved again so the profile is in the file the command will read.
        repository.save(file);
        return repository;
    }

    /**
     * Lets only the engines of the given rules run the profile (the local engine and all other
     * engines are turned off), then saves and unlocks the repository.
     */
    public static void runOnlyOn(EngineAssignmentConfigurationBuilder engines, WptRepository repository,
            File file, String profileName) throws Exception {
        // Only the engines the rules name stay eligible.
        engines.setLocalEngineEnabled(false);
        engines.setDisableOtherEngines(true);
        repository.getLoadtest(profileName).setEngineAssignmentConfiguration(engines.build());
        repository.save(file);
        // Unlocked so the command run afterwards can open the file.
        repository.unlock();
    }

    /**
     * Reads a saved repository. A command keeps its repository locked until its process ends, so
     * this opens a copy, made in folder, and unlocks it.
     */
    public static WptRepository reopen(File file, File folder) throws Exception {
        // The copy gets a unique name in folder; createTempFile already makes an empty file, hence
        // REPLACE_EXISTING.
        File copy = File.createTempFile("copy", ".wpt", folder);
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The copy is opened, so the lock on the original is never touched.
        WptRepository repository = WptRepository.openExistingRepository(copy, null);
        repository.unlock();
        return repository;
    }
}
