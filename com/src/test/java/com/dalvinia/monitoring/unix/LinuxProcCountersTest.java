/*
 * Builds a UnixPerformanceMonitor on the Linux definitions under config and points it at a
 * temporary folder that holds a fake proc tree, then checks the counters it computes. Each test
 * writes one sample of the files with writeProc, creates the monitor, activates counters and takes
 * a baseline with performUpdate. It then rewrites the files and updates again, so differences,
 * levels and per-second rates all come from the two samples. The monitor is kept in _monitor,
 * where intValue reads its last values and tearDown closes it. The second test drops proc/net/snmp
 * and shortens the cpu line to show that the counters that can't be read are refused one by one.
 */
package com.dalvinia.monitoring.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Linux counters as the agent and the engines build them (UnixPerformanceMonitor with the
 * source definitions of config/perf-lin), reading /proc files of a folder given as the monitor's
 * base folder: two samples of the files, then the counters computed from them.
 */
public class LinuxProcCountersTest {

    /**
     * A new folder for each test, so the proc trees of the two tests never mix.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * Set by createMonitor; it stays null when a test fails before creating it, and tearDown
     * checks for that.
     */
    private UnixPerformanceMonitor _monitor;

    @After
    public void tearDown() throws Exception {
        // Closes the monitor after each test; a test that failed before createMonitor leaves
        // nothing to close.
        if (_monitor != null)
            _monitor.close();
    }

    /**
     * Column names written above the Tcp values line; the test values line up with them, so
     * ActiveOpens is the fifth number, AttemptFails the seventh and CurrEstab the ninth.
     */
    private static final String SNMP_HEADER = "Tcp: RtoAlgorithm RtoMin RtoMax MaxConn ActiveOpens PassiveOpens AttemptFails EstabResets CurrEstab InSegs OutSegs RetransSegs InErrs OutRsts InCsumErrors\n";
    /**
     * The two header lines of net/dev; in each interface line after them, the 1st number is
     * receive bytes, the 3rd receive errors, the 9th transmit bytes, the 11th transmit errors and
     * the 14th collisions.
     */
    private static final String NET_DEV_HEADER = "Inter-|   Receive                                                |  Transmit\n"
            + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n";

    /** Writes one sample of the /proc files under the base folder. */
    private void writeProc(File base, String stat, String meminfo, String diskstats, String net_dev, String snmp, String vmstat) throws Exception {
        write(new File(base, "proc/stat"), stat);
        write(new File(base, "proc/meminfo"), meminfo);
        write(new File(base, "proc/diskstats"), diskstats);
        // Every sample gets the header lines in front, as the real file has them.
        write(new File(base, "proc/net/dev"), NET_DEV_HEADER + net_dev);
        // A null snmp leaves proc/net/snmp unwritten; on a fresh folder the file is then absent,
        // which the second test relies on.
        if (snmp != null)
            write(new File(base, "proc/net/snmp"), SNMP_HEADER + snmp);
        write(new File(base, "proc/vmstat"), vmstat);
    }

    private static void write(File file, String text) throws Exception {
        // Creates proc and proc/net on the first write; on later writes mkdirs finds them already
        // there.
        file.getParentFile().mkdirs();
        // Files.write replaces an existing file, so calling writeProc again on the same base turns
        // the folder into the second sample.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads the source definitions from config relative to the working directory, so the test must
     * run from the folder that holds config; base is the folder under which the proc paths are
     * read.
     */
    private UnixPerformanceMonitor createMonitor(File base) throws PerformanceMonitorException {
        _monitor = UnixPerformanceMonitor.createMonitor(new PreferenceFolder(new File("config", UnixPerformanceMonitor.DEFAULT_LINUX_CONFIG_FOLDER)),
                new ThreadGroup("test monitor"), base, Collections.singletonList(new TimeStatSource()), false,
                LinuxRawCounter.getAixSpecificCounters(), LinuxRawCounter.getLinuxOptionalCounters());
        _monitor.setTestMode(true);
        return _monitor;
    }

    /**
     * Truncates the last value toward zero; a counter without a value fails the test with its name
     * instead of throwing a NullPointerException.
     */
    private int intValue(CounterDescriptor counter) {
        Number value = _monitor.getLastValueFromCounter(counter);
        assertTrue(counter + " has a value", value != null);
        return value.intValue();
    }

    @Test(timeout = 30000)
    public void theCountersOfTheAgentAreComputedFromTwoSamplesOfProc() throws Exception {
        File base = _temp.newFolder("machine");
        writeProc(base,
                "cpu  1000 0 500 8000 100 0 0 50 0 0\ncpu0 1000 0 500 8000 100 0 0 50 0 0\nctxt 10000\nprocs_running 3\n",
                "MemTotal:       1000000 kB\nMemFree:         100000 kB\nMemAvailable:    900000 kB\nBuffers:          10000 kB\nCached:           20000 kB\nSwapCached:       99999 kB\n",
                "   8       0 sda 100 0 0 0 200 0 0 0 1 1000 2000\n   8       1 sda1 90 0 0 0 190 0 0 0 1 900 1900\n",
                "    lo:    1000      10    0    0    0     0          0         0     1000      10    0    0    0     0       0          0\n",
                "Tcp: 1 200 120000 -1 66 27 15 0 7 3456 2801 9 0 47 0\n",
                "pgpgin 100\npgpgout 200\npgmajfault 5\n");
        createMonitor(base);
        // One counter of each kind read from the fake files: levels (thread queue, established
        // connections, disk queue), differences between samples (errors, collisions, failed
        // connections, major faults), ratios and per-second rates.
        List<CounterDescriptor> counters = Arrays.<CounterDescriptor>asList(PredefinedCounterDescriptor.CURRENT_TIME,
                PredefinedCounterDescriptor.PROCESSOR_UTILIZATION, PredefinedCounterDescriptor.CPU_STEAL_TIME,
                PredefinedCounterDescriptor.CONTEXT_SWITCHES_PERSEC, PredefinedCounterDescriptor.THREAD_QUEUE_LENGTH,
                PredefinedCounterDescriptor.MEMORY_UTILIZATION, PredefinedCounterDescriptor.CACHE_MEMORY_RATIO,
                PredefinedCounterDescriptor.DSK_QUEUE_LENGTH, PredefinedCounterDescriptor.NET_RX_ERRORS,
                PredefinedCounterDescriptor.NET_TX_ERRORS, PredefinedCounterDescriptor.NET_COLLISIONS,
                PredefinedCounterDescriptor.TCP_CONNECTIONS_ESTAB, PredefinedCounterDescriptor.TCP_CONNECTIONS_FAILED,
                PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC, PredefinedCounterDescriptor.DSK_READS_PERSEC,
                PredefinedCounterDescriptor.PAGE_INS_PERSEC, PredefinedCounterDescriptor.MAJOR_PAGE_FAULTS);
        // No failure allowed: every counter has a source in the definitions.
        _monitor.setActiveCounters(counters, false);

        // The timestamps around both updates bound the interval the monitor can have measured; the
        // rate checks below use them.
        long before_first = System.nanoTime();
        _monitor.performUpdate(); // the first sample is the baseline
        long after_first = System.nanoTime();
        // Second sample. The cpu line's guest fields (the 9th and 10th) are already in user time and
        // are not counted again; SwapCached is not page cache; a partition (sda1) is inside its disk.
        writeProc(base,
                "cpu  1400 0 650 8250 100 0 0 250 300 0\ncpu0 1400 0 650 8250 100 0 0 250 300 0\nctxt 13000\nprocs_running 5\n",
                "MemTotal:       1000000 kB\nMemFree:         200000 kB\nMemAvailable:    900000 kB\nBuffers:          50000 kB\nCached:          150000 kB\nSwapCached:       99999 kB\n",
                "   8       0 sda 150 0 0 0 260 0 0 0 2 1500 2600\n   8       1 sda1 140 0 0 0 250 0 0 0 4 1400 2500\n"
                        + " 259       0 nvme0n1 10 0 0 0 10 0 0 0 1 10 10\n   7       0 loop0 5 0 0 0 0 0 0 0 6 0 0\n",
                "    lo:    1000      10    0    0    0     0          0         0     1000      10    0    0    0     0       0          0\n"
                        + "  eth0:    3000      20    3    0    0     0          0         0     2000      15    1    0    0     2       0          0\n",
                "Tcp: 1 200 120000 -1 70 30 18 0 4 3500 2900 12 0 47 0\n",
                "pgpgin 100\npgpgout 200\npgmajfault 5\n");
        // Keeps at least 300 ms between the samples, so the shortest interval is never near zero
        // and the rate bounds stay finite and close together.
        Thread.sleep(300);
        long before_second = System.nanoTime();
        _monitor.performUpdate();
        long after_second = System.nanoTime();

        // idle 250 of 1000 jiffies: 75 % busy; steal 200 of 1000: 20 %
        assertEquals(75, intValue(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION));
        // Jiffy differences: user 400, system 150, idle 250, iowait 0 and steal 200 add up to
        // 1000; adding the guest 300 would make 1300 and give neither 75 nor 20.
        assertEquals(20, intValue(PredefinedCounterDescriptor.CPU_STEAL_TIME));
        assertEquals("procs_running is a level, not a difference", 5, intValue(PredefinedCounterDescriptor.THREAD_QUEUE_LENGTH));
        // claimable = free + buffers + cache = 400000 of 1000000
        assertEquals(60, intValue(PredefinedCounterDescriptor.MEMORY_UTILIZATION));
        // Cached alone is 150000 of 1000000; adding Buffers would give 20. MemAvailable (900000)
        // would make utilization 10, so the 60 above shows that utilization is not based on it.
        assertEquals(15, intValue(PredefinedCounterDescriptor.CACHE_MEMORY_RATIO));
        // In-progress I/Os (the ninth field after the name) are 2 for sda and 1 for nvme0n1; the
        // partition sda1 (4) and loop0 (6) are not counted.
        assertEquals("I/Os in progress of the whole disks sda and nvme0n1", 3, intValue(PredefinedCounterDescriptor.DSK_QUEUE_LENGTH));
        // eth0 is missing from the first sample and lo is unchanged, so eth0's receive errors 3,
        // transmit errors 1 and collisions 2 count in full.
        assertEquals("receive errors of all interfaces since the last sample", 3, intValue(PredefinedCounterDescriptor.NET_RX_ERRORS));
        assertEquals(1, intValue(PredefinedCounterDescriptor.NET_TX_ERRORS));
        assertEquals(2, intValue(PredefinedCounterDescriptor.NET_COLLISIONS));
        // CurrEstab went from 7 to 4 and is reported as 4; AttemptFails went from 15 to 18, which
        // gives 3.
        assertEquals("CurrEstab is a level", 4, intValue(PredefinedCounterDescriptor.TCP_CONNECTIONS_ESTAB));
        assertEquals("AttemptFails since the last sample", 3, intValue(PredefinedCounterDescriptor.TCP_CONNECTIONS_FAILED));
        // pgmajfault is 5 in both samples, so the difference is 0.
        assertEquals(0, intValue(PredefinedCounterDescriptor.MAJOR_PAGE_FAULTS));

        // Rates divide by the time between the two samples: 3000 context switches, 3000 bytes, 60 reads.
        double shortest = (before_second - after_first) / 1e9;
        // Reads are sda's 50 plus nvme0n1's 10, with sda1 and loop0 left out. Each rate must lie
        // between the count divided by the longest and by the shortest possible interval, with one
        // of slack for integer truncation.
        double longest = (after_second - before_first) / 1e9;
        int switches = intValue(PredefinedCounterDescriptor.CONTEXT_SWITCHES_PERSEC);
        assertTrue(switches + " context switches/s", switches >= (int) (3000 / longest) - 1 && switches <= (int) (3000 / shortest) + 1);
        int bytes = intValue(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC);
        assertTrue(bytes + " bytes/s", bytes >= (int) (3000 / longest) - 1 && bytes <= (int) (3000 / shortest) + 1);
        double reads = _monitor.getLastValueFromCounter(PredefinedCounterDescriptor.DSK_READS_PERSEC).doubleValue();
        // The read rate is compared as a double, so it needs no slack.
        assertTrue(reads + " reads/s", reads >= 60 / longest && reads <= 60 / shortest);
    }

    @Test(timeout = 30000)
    public void aMissingProcFileLeavesOnlyItsCountersOutAndAnOldCpuLineHasNoStealTime() throws Exception {
        File base = _temp.newFolder("machine");
        // No /proc/net/snmp, and a cpu line of seven fields (a kernel without steal time).
        writeProc(base, "cpu  1000 0 500 8000 100 0 0\nctxt 10000\nprocs_running 3\n",
                "MemTotal:       1000000 kB\nMemFree:         100000 kB\nBuffers:          10000 kB\nCached:           20000 kB\n",
                "   8       0 sda 100 0 0 0 200 0 0 0 1 1000 2000\n",
                "    lo:    1000      10    0    0    0     0          0         0     1000      10    0    0    0     0       0          0\n",
                null, "pgpgin 100\npgpgout 200\npgmajfault 5\n");
        createMonitor(base);
        // getCounter refuses TCP_CONNECTIONS_ESTAB because snmp is missing and CPU_STEAL_TIME
        // because the seven-field cpu line has no steal column; setActiveCounters below then adds
        // the other three of the four it is given.
        for (CounterDescriptor missing : new CounterDescriptor[] { PredefinedCounterDescriptor.TCP_CONNECTIONS_ESTAB, PredefinedCounterDescriptor.CPU_STEAL_TIME }) {
            try {
                _monitor.getCounter(missing);
                fail(missing + " has no source");
            }
            catch (PerformanceMonitorException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("requires unactivated types"));
            }
        }
        // The agent's way: the counters that can't be read are left out, the others work, and
        // the count of those added is returned.
        assertEquals(3, _monitor.setActiveCounters(Arrays.<CounterDescriptor>asList(PredefinedCounterDescriptor.CURRENT_TIME,
                PredefinedCounterDescriptor.PROCESSOR_UTILIZATION, PredefinedCounterDescriptor.TCP_CONNECTIONS_ESTAB,
                PredefinedCounterDescriptor.MEMORY_UTILIZATION), true));
        // This is the baseline sample; only proc/stat is rewritten before the second sample.
        _monitor.performUpdate();
        // User and system each rise by 100 and idle by 800: 1000 jiffies, 200 of them busy.
        write(new File(base, "proc/stat"), "cpu  1100 0 600 8800 100 0 0\nctxt 10000\nprocs_running 3\n");
        _monitor.performUpdate();
        // busy 200 of 1000 jiffies
        assertEquals(20, intValue(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION));
        // Claimable memory is 100000 + 10000 + 20000 = 130000 of 1000000, so 87 % is used; this
        // meminfo has no MemAvailable line.
        assertEquals(87, intValue(PredefinedCounterDescriptor.MEMORY_UTILIZATION));
        // The refused counter was never added, so findCounter returns null where getCounter threw.
        assertNull(_monitor.findCounter(PredefinedCounterDescriptor.TCP_CONNECTIONS_ESTAB));
    }
}
