package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Contains the logic for all available Network Interfaces.
 * 
 */
public class NetworkAddressFactory {
	/**
	 * Prevent Instantiation
	 */
	@SuppressWarnings("unused")
	private NetworkAddressFactory() {
	}

	/**
	 * Loads the Multiple IP address file.
	 * 
	 * @param fileConfiguration
	 * @return List<InetAddress>
	 * @throws IOException
	 */
	public static List<InetAddress> readConfigFile(File fileConfiguration)
			throws IOException {
		String data;
		LineNumberReader reader;

		// The reader is closed only on the normal path; if getByName throws partway, the exception
		// propagates and no addresses are returned.
		reader = new LineNumberReader(new FileReader(fileConfiguration));

		List<InetAddress> listAddressInfo = new ArrayList<InetAddress>();

		while ((data = reader.readLine()) != null) {
			data = data.trim();
			if (data.length() == 0)
				continue;

			if (_debug_multipleip) {
				Debug.log.out("NetworkAddressFactory: Found " + data);
			}

			// Each non-blank line may be an IP literal or a hostname; a hostname triggers a DNS
			// lookup, and an unresolvable line aborts the whole read.
			listAddressInfo.add(InetAddress.getByName(data));
		}

		reader.close();
		return listAddressInfo;
	}

	/**
	 * This only resets the assignment process
	 */
    public static synchronized void externalInitialize() {
        // The address list is kept; only the round-robin position goes back to the first entry.
        _index = 0;
	}

	/**
	 * Views the file for the list of InetAddress
	 */
	public static synchronized void loadConfigurationFile() {
		// The list is cleared first, so a missing or unreadable file leaves it null and
		// getNextAddress returns null.
		_listAddresses = null;
		_index = 0;

		try {
			File filePreferences = INTERFACE_CONFIGURATION_FILE.getFile();
			if (filePreferences.exists()) {
				_listAddresses = readConfigFile(filePreferences);
			}
		} catch (Exception e) {
			Debug.log.out(e.toString());
		}

        if (_debug_multipleip && _listAddresses != null) {
			for (int index = 0; index < _listAddresses.size(); index++) {
				Debug.log.out("Found IP Address: " + _listAddresses.get(index));
			}
            // This line runs only inside the non-null branch, so it fires only for a file that
            // exists but holds no addresses.
            if (_listAddresses == null || _listAddresses.isEmpty())
                Debug.log.out("Found No Network Interfaces, using default.");
        }
	}

	/**
	 * Gets the next address that should be assigned.
	 * 
	 * @return The next configured address, or null if there are none.
	 */
	public static synchronized InetAddress getNextAddress() {
		InetAddress address;

        if (_listAddresses == null)
            return null;
        if (_listAddresses.isEmpty())
            return null;

        // Round-robin: the index wraps to 0 after the last entry. With three addresses, successive
        // calls yield 0, 1, 2, 0 and so on.
        address = _listAddresses.get(_index++);

        if (_index >= _listAddresses.size())
            _index = 0;

        if (_debug_assign)
            Debug.log.out("NetworkAddressFactory.getNextAddress() - giving out address " + address);

		return address;
	}

    public static InetAddress getDefault() {
            return _addressLocal;
	}
	
    public static List<InetAddress> getNetworkInterfaces() {
        ArrayList<InetAddress> interfaces = new ArrayList<InetAddress>();

		try {
            // Loopback and link-local addresses are skipped; if enumeration fails, whatever was
            // collected up to that point is returned.
            for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces(); eni.hasMoreElements(); ) {
				NetworkInterface ni = eni.nextElement();
                for (Enumeration<InetAddress> eia = ni.getInetAddresses(); eia.hasMoreElements(); ) {
					InetAddress ia = eia.nextElement();
					if (!ia.isLoopbackAddress() && !ia.isLinkLocalAddress()) {
						interfaces.add(ia);
                        if (_debug_multipleip)
                            Debug.log.out("NetworkAddressFactory.getNetworkInterfaces() - add: " + ia);
					}
				}
			}
        } catch (Exception e) {
            Debug.log.out("NetworkAddressFactory: Unable to get network interfaces.");
		}

        return interfaces;
	}

	private static void populateAvailableConfigurations() {
		try {
			List<InetAddress> interfaces = getNetworkInterfaces();
			List<String> availables = new ArrayList<String>(interfaces.size());

			for (InetAddress ia : interfaces) {
				availables.add(ia.getHostAddress());
			}
			
            // The detected addresses are written on every class load, replacing any earlier
            // detection file.
            saveConfiguration(availables, INTERFACE_DETECTION_FILE.getFile());
		} catch (IOException e) {
			String message = TextFactory
					.getText("console.available_networks_failed_init");
			String detail = e.getLocalizedMessage();
			if (detail != null) {
				message = message + " " + detail;
			}
			Debug.log.out(message);
		}
	}

    /**
	 * Reads an available network configuration file.
	 * 
	 * @param fileConfiguration
     */
    public static Set<String> readConfiguration(File fileConfiguration) throws IOException {
		// TreeSet removes duplicate lines and returns them in sorted string order.
		Set<String> networks = new TreeSet<String>(
			FileUtilities.readTextLines(fileConfiguration)
		);
		return networks;
	}

    /**
     * Stores the collection of text strings to the given file, separated by newlines.
     *
     * @param configuration a set of strings representing network addresses
     * @param file the file to save the network addresses to.
     */
    public static void saveConfiguration(Collection<String> configuration, File file) throws IOException {
		// A null collection deletes the file, whereas an empty one writes an empty file.
		if (configuration == null) {
            file.delete();
			return;
		}

        BufferedWriter writer = new BufferedWriter(new FileWriter(file));

		for (String address : configuration) {
			writer.write(address);
			writer.newLine();
		}

		writer.close();
	}

	/*
	 * Index of the next InetAddress to assign
	 */
	private static int _index;

	/*
	 * Default InetAddress of the machine
	 */
	private static InetAddress _addressLocal = null;

	/*
	 * The file path information for the file containing the list of all the IP
	 */
	private static String NETWORK_FILENAME = "networks.txt";

	/*
	 * The list of all the configured network addresses.
	 */
	private static List<InetAddress> _listAddresses = null;

	//gets Debug information
	public static boolean _debug_assign = DebugProperties
			.getDebugState("NetworkAddressFactory.assign");

	public static boolean _debug_multipleip = DebugProperties
			.getDebugState("NetworkAddressFactory.dump_addresses");
	
	/*
	 * The file to store the network configuration into.
	 */
	public static final SimpleFilePath INTERFACE_CONFIGURATION_FILE = new FilePath(
			SystemFileBase.PREFERENCES, NETWORK_FILENAME);

	/*
	 * The file to store the detected available network addresses into.
	 */
	public static final SimpleFilePath INTERFACE_DETECTION_FILE = new FilePath(
			SystemFileBase.PREFERENCES, "available_networks.txt");

	// initializes the Default InetAddress
	static {
		// If the local host cannot be resolved, the default address stays null.
		try {
			_addressLocal = InetAddress.getLocalHost();
		} catch (Exception e) {
			Debug.log
					.out("Exception when initializing NetworkAddressFactory.");
			Debug.log.out(e.toString());
		}
		// This block must run after the file path constants above have been initialized, because
		// static initializers execute in textual order.
		loadConfigurationFile();
		populateAvailableConfigurations();
	}
}
