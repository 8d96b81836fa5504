package com.dalvinia.privilege;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.List;

/** Encapsulation of activation status for a product. The implementation is dumb, and relies on a server, reached
 * through a LicenseActivationConnection, for all actual activation decisions.
*/

public class LicenseActivator {

    /**
     * Both collaborators are required. A null for either throws NullPointerException naming the
     * argument, so an instance never holds a null connection or set.
     */
    public LicenseActivator(LicenseActivationConnection connection, PrivilegeSet set) {
    	if (connection == null) {
                throw new NullPointerException("connection");
                }
        _connection = connection;
    	if (set == null) {
                throw new NullPointerException("privilege set");
                }
        _privilege_set = set;
        }


    /** Attempts to activate the encapsulated privilege set. If this functionality fails, an exception will
     * be thrown. The return set is a new privilege set with the activation elements.
     * @throws ActivationException if the activation failed. Potential causes: unable to write the license source,
     * unable to generate the request, failure in the connection, replacement license not accepted, etc.
     * @throws IllegalArgumentException if the object was in a bad state (already activated, has no need to activate)
    */
    public PrivilegeSet activate() throws IllegalArgumentException, ActivationException {
    	// This check runs first, so a license that never needs activation is reported as such even
    	// if it also reads as activated.
    	if (!_privilege_set.needsActivation()) { throw new IllegalArgumentException("License does not require activation"); }
    	if (!_privilege_set.isDeactivated()) { throw new IllegalArgumentException("License is already activated"); }

    	byte[] result;
    	try {
    		// This runs before any server contact, so an unwritable license source fails before a
    		// request is ever sent.
    		checkLicenseReadyForStateChange();
    		ActivationBundle bundle;
    		try {
    		bundle = _privilege_manager.createActivationBundle(_privilege_set);
    		}
    		catch (Exception e) {
    			// A bundle failure gets its own localized message. The outer catch rethrows
    			// ActivationException unchanged, so this message reaches the caller.
    			throw new ActivationException(TextFactory.getText("LiceneseActivator.error_generate_request"), e);
    			}
    		result = _connection.activateLicense(bundle);
    		}
    		catch(Exception e) {
    			Debug.log.out("LicenseActivator.activate() - unable to activate license " + _privilege_set.getSerial(), e);
    			// Every failure is logged with the serial and surfaces as ActivationException; any
    			// other exception type is wrapped as the cause.
    			if (e instanceof ActivationException) { throw (ActivationException)e; }
    			else { throw new ActivationException(e); }
    			}

    		// This call is outside the try, so a rejected replacement is logged by setReplacement
    		// rather than with the serial.
    		return setReplacement(result);
        }


    /** Attempts to deactivate the supplied privilege set. If this functionality fails, an exception will
     * be thrown. The return set represents a new privilege set
     * that is used to identify that the slot held by the license has been returned.
     * @throws ActivationException if the deactivation failed. Potential causes: unable to write the license source,
     * failure in the connection, replacement license not accepted, etc.
     * @throws IllegalArgumentException if the license has no need to activate
    */
    public PrivilegeSet deactivate() throws IllegalArgumentException, ActivationException {
    	// Unlike activate, there is no check that the license is currently activated.
    	if (!_privilege_set.needsActivation()) { throw new IllegalArgumentException("License does not require activation"); }

    	byte[] result;
    	try {
    		checkLicenseReadyForStateChange();
    		result = _connection.deactivateLicense(_privilege_set);
    		}
    		catch(Exception e) {
    			Debug.log.out("LicenseActivator.activate() - unable to deactivate license " + _privilege_set.getSerial(), e);
    			if (e instanceof ActivationException) { throw (ActivationException)e; }
    			else { throw new ActivationException(e); }
    			}

    		return setReplacement(result);
        }

    ///////////////// Util //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private PrivilegeSet setReplacement(byte[] data) throws ActivationException {
    	// The server's bytes become the new license. A LicenseException from that step becomes
    	// ActivationException; other exceptions propagate unchanged.
    	PrivilegeSet result;
    	try {
    		result = _privilege_manager.replacePrivilegeSet(new ByteArrayBuffer(data));
    		}
    	catch(LicenseException e) {
    		Debug.log.out("LicenseActivator.setReplacement - unable to accept replacement license from server", e);
    		throw new ActivationException(e);
    		}

    	return result;
        }


    /**
     * Runs the platform hostname command and returns its trimmed output. Returns null on a nonzero
     * exit or if anything throws.
     */
    private static String execHostname() {
    	try {
    		String hostname_cmd = "hostname"
				+ SystemFactory.getInstance().getSystem().getTcpExecutableFileNameSuffix();
    		String[] cmds = { hostname_cmd };
    		Process p = Runtime.getRuntime().exec(cmds);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
    		// Both streams are copied on their own threads so the process cannot block on a full
    		// pipe; stderr goes straight to System.err.
    		Thread stream_thread = StreamUtils.asyncTransfer(p.getInputStream(), baos, 128, false);
    		StreamUtils.asyncTransfer(p.getErrorStream(), System.err, 128, false);
    		if (p.waitFor() != 0) { return null; }
    		// The join happens only after a zero exit, so all of stdout has been copied before it
    		// is read.
    		stream_thread.join();
    		// trim drops the trailing line break the command prints.
    		return baos.toString().trim();
    		}
    		catch(Exception e) {
                Debug.log.out("LicenseActivator.execHostname", e);
    			}
    	return null;
    	}


    /**
     * Falls back in order: the hostname command, then the COMPUTERNAME environment variable, then
     * the host name of the first network address. Returns null if all three give nothing.
     */
    public static String getHostName() {
        String result;

    	result = execHostname();
        if (result == null) {
			// getenv returns null when the variable is unset, which lets the next fallback run.
			try { result = System.getenv("COMPUTERNAME"); } catch(SecurityException e) { Debug.log.out("LicenseActivator.getHostName()", e); }
			}
		if (result == null) {
    		List addresses = NetworkAddressFactory.getNetworkInterfaces();
    		// Only the first entry is used; an empty list leaves the result null.
    		if (!addresses.isEmpty()) { result = ((InetAddress) addresses.get(0)).getHostName(); }
    		}

		return result;
    	}


    /////////////////// Impl //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Determines whether the license is in a state that it is appropriate change state.
     * @throws ActivationException if the state is not acceptable
    */
    private void checkLicenseReadyForStateChange() throws ActivationException {
    	// A non-writable license source aborts the state change. A SecurityException from the
    	// access check is also reported as ActivationException.
    	try {
    		if (_privilege_set.getSource().getFile().canWrite() == false) { throw new ActivationException(TextFactory.getText("LiceneseActivator.error_write_source")); }
			} catch (SecurityException e) { throw new ActivationException(e); }
        }

    private final LicenseActivationConnection _connection;
    private final PrivilegeSet _privilege_set;
    /**
     * Taken from the singleton once, when the activator is built.
     */
    private final PrivilegeManager _privilege_manager = PrivilegeManager.getInstance();

}
