import com.aldelix.net.WebPage;
import com.aldelix.trainer.recorder.RecordCommand;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Records a testcase through the recording proxy into a repository, which is created when the
 * file does not exist. From the checkout root after the build:
 *
 *     java -cp "$CP" examples/RecordTestcase.java REPOSITORY.wpt TESTCASE
 *
 * Send a browser's (or curl's) traffic through the printed proxy ports, then press Enter.
 */
public class RecordTestcase {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp \"$CP\" examples/RecordTestcase.java REPOSITORY.wpt TESTCASE");
            // Usage errors exit with -1.
            System.exit(-1);
        }
        File file = new File(args[0]);
        // An existing file is opened, otherwise a new repository is created.
        WptRepository repository = file.exists() ? WptRepository.openExistingRepository(file, null)
                : WptRepository.createNewRepository(file);

        // execute() starts the recorder; its ports are only known after this.
        new RecordCommand(args[1], repository, NetworkSpeedSettingManager.UNLIMITED).execute();
        Recorder recorder = Recorder.getInstance();
        System.out.println("Recording " + args[1] + ": HTTP proxy 127.0.0.1:" + recorder.getInUseHttpPort()
                + ", HTTPS proxy 127.0.0.1:" + recorder.getInUseSslPort() + ". Press Enter to stop.");
        // Blocks until a byte arrives on standard input, i.e. Enter.
        System.in.read();

        // The recorded transactions are grouped into pages on another thread; stopped() comes
        // once its queue is drained.
        CountDownLatch stopped = new CountDownLatch(1);
        // Added before recording stops, so stopped() cannot be missed.
        recorder.addRecorderListener(new iHTTPRecorderListener() {
            public void started() {
            }

            public void stopped() {
                stopped.countDown();
            }

            public void finishedCommand(HttpTransaction txn) {
            }

            public void finishedWebPage(WebPage page) {
            }
        });
        recorder.setRecording(false);
        // Waits until every page has been grouped; an earlier save could miss pages.
        stopped.await();

        repository.save();
        // Unlocked so other tools can open the file.
        repository.unlock();
        System.out.println("Saved " + repository.getTestCase(args[1]).getNumberPages() + " pages to " + file);
        // Ends the JVM even if recorder threads are still alive.
        System.exit(0);
    }
}
