package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Acts as the manager for all available Network Speeds options.
 * 
 */
public class NetworkSpeedSettingManager {
    /**
     * The unlimited speed setting.
     */
    public static final NetworkSpeedSetting UNLIMITED = new NetworkSpeedSetting(
            TextFactory.getText("Unlimited"), Double.POSITIVE_INFINITY);
    public final static NetworkSpeedSetting MODEM_SPEED;

    public static final NetworkSpeedSetting ONEMBPS;

    public final static NetworkSpeedSetting ETHERNET_SPEED;
    public final static NetworkSpeedSetting FAST_ETHERNET_SPEED;
    public final static NetworkSpeedSetting GIGABIT_ETHERNET_SPEED;
    public final static NetworkSpeedSetting T1_SPEED;
    public final static NetworkSpeedSetting OC1_SPEED;
    public static final NetworkSpeedSetting UMTS_3G_SPEED;

    public final static SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS;

    static {
        // The formatting symbols come from the default locale, so decimal separators in labels
        // follow that locale.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();

        // Each stored speed is lower than the nominal rate shown in the label, so the value is an
        // effective rate rather than the label rate.
        MODEM_SPEED = createSetting(49921.97703682101, "56",
                NumberUtil.KbitsPS_SUFFIX, "Modem", dfs);

        ONEMBPS = createSetting(955380.5774278216, "1",
                NumberUtil.MbitsPS_SUFFIX, null, dfs);

        ETHERNET_SPEED = createSetting(9553805.774278216, "10",
                NumberUtil.MbitsPS_SUFFIX, "Ethernet", dfs);
        FAST_ETHERNET_SPEED = createSetting(95538057.74278216, "100",
                NumberUtil.MbitsPS_SUFFIX, "Fast_Ethernet", dfs);
        GIGABIT_ETHERNET_SPEED = createSetting(955380577.4278216, "1",
                NumberUtil.GbitsPS_SUFFIX, "Gigabit_Ethernet", dfs);
        T1_SPEED = createSetting(1475107.6115485565, "1.5",
                NumberUtil.MbitsPS_SUFFIX, "T1", dfs);
        UMTS_3G_SPEED = createSetting(366866.14173228346, "384",
                NumberUtil.KbitsPS_SUFFIX, "Mobile_3G", dfs);
        // OC3 below is derived as three times this value, 1.50336E8.
        OC1_SPEED = createSetting(5.0112E7, "51.8", NumberUtil.MbitsPS_SUFFIX,
                "OC1", dfs);

        SortedSet<NetworkSpeedSetting> serverSpeeds = new TreeSet<NetworkSpeedSetting>();
        serverSpeeds.add(T1_SPEED);
        serverSpeeds.add(OC1_SPEED);
        // These extra server speeds go only into SERVER_PROVIDER_SPEEDS, not into either manager.
        serverSpeeds.add(createSetting(4.2739905511811025E7, "44.7",
                NumberUtil.MbitsPS_SUFFIX, "T3", dfs));
        serverSpeeds.add(createSetting(OC1_SPEED.getDownloadSpeedBitsPerSec() * 3.0d, "155.5",
                NumberUtil.MbitsPS_SUFFIX, "OC3", dfs));
        SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet(serverSpeeds);
    }

    private static NetworkSpeedSetting createSetting(double downloadSpeed,
            String prefix, String suffix, String name, DecimalFormatSymbols dfs) {
        StringBuilder sb = new StringBuilder(32);
        // Prefix strings are written with '.' and are converted to the locale separator, so "1.5"
        // may display as "1,5".
        sb.append(prefix.replace('.', dfs.getDecimalSeparator()));
        sb.append('\u00a0'); // non-breaking space separates prefix & suffix
        sb.append(suffix);
        if (name != null) {
            sb.append(" (");
            // The name is a text key looked up by TextFactory, not the displayed text itself.
            sb.append(TextFactory.getText(name));
            sb.append(')');
        }
        return new NetworkSpeedSetting(sb.toString(), downloadSpeed);
    }

    /**
     * The length of a packet, including all possible headers.
     */
    public static final short TCPIP_MAX_PACKET_SIZE = 1524; // bytes/packet

    /**
     * Size of the application data in each packet, on a TCP/IP network.
     */
    public static final short TCPIP_MAX_PACKET_PAYLOAD_SIZE = 1456; // bytes/packet

    /**
     * Percentage overhead due to TCP/IP packet headers.
     */
    public static final double TCPIP_OVERHEAD = (double) TCPIP_MAX_PACKET_PAYLOAD_SIZE / (double) TCPIP_MAX_PACKET_SIZE;

    /**
     * Percentage overhead due to S.T.M. framing overhead.
     */
    public static final double STM_OVERHEAD = 0.9666666666666667; //29/30

    /**
     * Effective percentage speed of a modem as compared to a dedicated LAN
     * connection.
     */
    public static final double MODEM_OVERHEAD = 0.9330981775426219;

    /**
     * Default record speed in bits per seconds.
     */
    @Deprecated
    public int getDefaultRecordingSpeed() {
        return 100178914;
    }

    /**
     * Default load test speed in bits per second.
     * 
     * @see #getDefaultRecordingSpeed()
     */
    @Deprecated
    public int getDefaultLoadTestSpeed() {
        return 5008945;
    }

    /**
     * Creates a manager for the given settings.
     * 
     * @param listSettings The complete list of settings
     */
    public NetworkSpeedSettingManager(SortedSet<NetworkSpeedSetting> listSettings) {
        // The set is stored as given, not copied, so later changes by the caller are visible here.
        _settings = listSettings;
    }

    // ///////////////////////////////////////////////
    //
    // Public Methods
    //
    // ///////////////////////////////////////////////

    /**
     * @return The number of settings in this manager
     */
    public int getNumberSettings() {
        return _settings.size();
    }

    /**
     * @return The setting associated with the given name, or {@code null} if
     *         there is no match.
     */
    public NetworkSpeedSetting getSettingForName(String name) {
        for (NetworkSpeedSetting setting : _settings) {
            // Names are compared exactly and are locale-formatted labels, so a stored name from
            // another locale does not match.
            if (setting.getName().equals(name))
                return setting;
        }
        return null;
    }

    /**
     * This method will return the Setting closest to the given speed.
     * 
     * @param networkDownloadSpeed Speed of the user's network in bits/second
     * @return The setting closest to the given speed.
     * @deprecated Use {@link #getSettingForValue(double)} instead.
     */
    @Deprecated
    public NetworkSpeedSetting getSettingForValue(int networkDownloadSpeed) {
        NetworkSpeedSetting best = null;
        int lowestDifference = Integer.MAX_VALUE;

        for (NetworkSpeedSetting current : _settings) {
            int setting = current.getOldDownloadSpeedBitsPerSec();
            // The unlimited setting reports 0 here, so an input of 0 picks unlimited.
            if (setting == networkDownloadSpeed) {
                return current;
            }

            // The subtraction can overflow for inputs far from a setting, such as a negative speed
            // against Integer.MAX_VALUE.
            final int difference = Math.abs(networkDownloadSpeed - setting);
            if (difference < lowestDifference) {
                best = current;
                lowestDifference = difference;
            }
        }
        return best;
    }

    /**
     * @param networkDownloadSpeed Speed of the user's network in bits/second
     * @return The setting closest to the given speed.
     */
    public NetworkSpeedSetting getSettingForValue(double networkDownloadSpeed) {
        NetworkSpeedSetting best = null;
        double lowestDifference = Double.POSITIVE_INFINITY;

        for (NetworkSpeedSetting current : _settings) {
            double setting = current.getDownloadSpeedBitsPerSec();
            // An exact match returns at once; otherwise ties keep the earlier, slower setting
            // because the comparison is strict.
            if (setting == networkDownloadSpeed) {
                return current;
            }

            // Against the infinite setting the difference is infinite and never strictly less, so
            // unlimited is chosen only by exact equality. An empty set returns null.
            final double difference = Math.abs(networkDownloadSpeed - setting);
            if (difference < lowestDifference) {
                best = current;
                lowestDifference = difference;
            }
        }
        return best;
    }

    /**
     * @return The preferred setting for the user to initiate a new recording,
     *         based on the last used, stored preference value, if any, or the
     *         highest available setting. The result will be one of the
     *         {@link NetworkSpeedSetting}s in this manager.
     */
    public NetworkSpeedSetting getRecordDefaultSetting() {
        String name = SystemProperties.getInstance().getDefaultRecordingNetworkSpeed();
        NetworkSpeedSetting best = null;

        if (name != null)
            best = getSettingForName(name);

        if (best == null) {
            // default to the highest bandwidth available
            best = _settings.last();
        }
        return best;
    }

    /**
     * Updates the user preference for the last used recording speed.
     * 
     * @param setting Object containing the last speed used.
     */
    public void setDefaultRecordSetting(NetworkSpeedSetting setting) {
        // The preference is saved by name, so it can be found again only while a setting with that
        // exact name exists.
        SystemProperties.getInstance().setDefaultRecordingNetworkSpeed(setting.getName());
    }

    /**
     * @return The preferred setting for the user to initiate a new replay of an
     *         existing recording. This result will be one of the
     *         {@link NetworkSpeedSetting}s in this manager.
     */
    public NetworkSpeedSetting getReplayDefaultSetting() {
        String name = SystemProperties.getInstance().getDefaultReplayNetworkSpeed();
        NetworkSpeedSetting best = null;

        if (name != null)
            best = getSettingForName(name);

        if (best == null) {
            // default to the highest bandwidth available
            best = _settings.last();
        }
        return best;
    }

    /**
     * Updates the user preference for the last used replay speed.
     * 
     * @param setting Object containing the last speed used.
     */
    public void setDefaultReplaySetting(NetworkSpeedSetting setting) {
        SystemProperties.getInstance().setDefaultReplayNetworkSpeed(setting.getName());
    }

    /**
     * @return The managed list of network speed settings.
     */
    public SortedSet<NetworkSpeedSetting> getSettings() {
        // The view is read-only, but it still reflects the set owned by this manager.
        return Collections.unmodifiableSortedSet(_settings);
    }

    // ///////////////////////////////////////////////
    //
    // Beginning of Initialization Code, the following items must be defined
    // in order
    //
    // ///////////////////////////////////////////////

    /**
     * The list of all Settings that will be available to the user.
     */
    private final SortedSet<NetworkSpeedSetting> _settings;

    /**
     * The registered instance of this Singleton.
     */
    private static final NetworkSpeedSettingManager INSTANCE;

    /**
     * A manager for a more limited collection of networks.
     */
    private static final NetworkSpeedSettingManager SIMPLE_INSTANCE;

    static {
        SortedSet<NetworkSpeedSetting> listSettings = new TreeSet<NetworkSpeedSetting>();

        // The simple list always holds the default simple speeds, whether or not the full list
        // comes from preferences.
        SortedSet<NetworkSpeedSetting> simpleListSettings = new TreeSet<NetworkSpeedSetting>();

        SystemProperties properties = SystemProperties.getInstance();

        String names = properties.getNetworkSpeedNames();
        String speeds = properties.getNetworkDownloadSpeeds();

        boolean decodedPrefs = false;
        if (names != null || speeds != null) {
            try {
                String[] nameArray = StringUtils.decodeArray(names);
                // A shorter speed array throws ArrayIndexOutOfBoundsException, which is caught
                // below; extra speeds are ignored.
                int[] speedArray = StringUtils.decodeIntegerArray(speeds);

                for (int i = 0; i < nameArray.length; i++) {
                    // A stored 0 means unlimited, matching the legacy int encoding.
                    double speed = (speedArray[i] == 0) //
                            ? Double.POSITIVE_INFINITY //
                            : speedArray[i];
                    NetworkSpeedSetting setting = new NetworkSpeedSetting(
                            nameArray[i], speed);
                    // Entries with equal speeds collapse into one, and the first name added wins.
                    listSettings.add(setting);
                }
                decodedPrefs = true;
            } catch (RuntimeException e) {
                // log the failure and discard any partially decoded settings
                Debug.log.out("NetworkSpeedSettingManager<clinit> unable to decode speed settings:" //
                        + "\n\tnames=" + names //
                        + "\n\tspeeds=" + speeds, e);
                // A partial decode is thrown away so the default list below replaces it entirely.
                listSettings.clear();
            }
        }

        if (!decodedPrefs) {

            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
            //TODO: this seems static, probably should move to properties.
            listSettings.add(createSetting(8558.053206312172, "9.6",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));
            listSettings.add(createSetting(12837.079809468261, "14.4",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));
            listSettings.add(createSetting(25674.159618936523, "28.8",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));
            listSettings.add(createSetting(29953.18622209261, "33.6",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));

            listSettings.add(MODEM_SPEED);

            listSettings.add(createSetting(122288.71391076116, "128",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));
            listSettings.add(createSetting(244577.42782152232, "256",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));
            // This has the same speed as UMTS_3G_SPEED; only one of them may appear in a set, so
            // they are kept in separate lists.
            listSettings.add(createSetting(366866.14173228346, "384",
                    NumberUtil.KbitsPS_SUFFIX, "Cable/DSL", dfs));
            listSettings.add(createSetting(489154.85564304463, "512",
                    NumberUtil.KbitsPS_SUFFIX, null, dfs));

            listSettings.add(ONEMBPS);

            listSettings.add(T1_SPEED);

            listSettings.add(createSetting(1910761.1548556432, "2",
                    NumberUtil.MbitsPS_SUFFIX, null, dfs));
            listSettings.add(createSetting(2866141.7322834646, "3",
                    NumberUtil.MbitsPS_SUFFIX, null, dfs));
            // This has the same speed as the simple-list entry below; the two carry different
            // labels in separate sets.
            listSettings.add(createSetting(4776902.887139108, "5",
                    NumberUtil.MbitsPS_SUFFIX, null, dfs));

            listSettings.add(ETHERNET_SPEED);
            listSettings.add(createSetting(1.5286089238845145E7, "16",
                    NumberUtil.MbitsPS_SUFFIX, "Token-Ring", dfs));

            listSettings.add(FAST_ETHERNET_SPEED);
            listSettings.add(GIGABIT_ETHERNET_SPEED);
            listSettings.add(UNLIMITED);
        }

        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        simpleListSettings.add(MODEM_SPEED);
        simpleListSettings.add(UMTS_3G_SPEED);
        simpleListSettings.add(createSetting(4776902.887139108, "5",
                NumberUtil.MbitsPS_SUFFIX, "Typical_Home_User", dfs));
        simpleListSettings.add(createSetting(1.9107611548556432E7, "20",
                NumberUtil.MbitsPS_SUFFIX, "High_Speed_Home_User", dfs));
        simpleListSettings.add(FAST_ETHERNET_SPEED);
        simpleListSettings.add(UNLIMITED);

        INSTANCE = new NetworkSpeedSettingManager(listSettings);
        SIMPLE_INSTANCE = new NetworkSpeedSettingManager(simpleListSettings);

        ////////////////////////////////////////////////
        //
        // End of the Initialization Code
        //
        ////////////////////////////////////////////////
    }

    /**
     * Returns the only instance.
     * 
     * @return NetworkSpeedSettingManager
     */
    public static NetworkSpeedSettingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a simplified version of the default speed settings.
     * 
     * @return The manager
     */
    public static NetworkSpeedSettingManager getSimpleInstance() {
        return SIMPLE_INSTANCE;
    }
}
