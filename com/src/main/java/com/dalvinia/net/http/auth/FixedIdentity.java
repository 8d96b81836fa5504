/*
 * Holds literal credentials (username, password, domain and workstation) and exposes each one as a
 * fixed-value data source for the Identity interface. The sources are created lazily under the
 * instance lock and are transient, so a deserialized copy rebuilds them on first use. A null
 * credential field always yields a null source. Equality and hashing compare all four strings
 * exactly, while isDifferentFrom is a looser check that treats a null field on either side as
 * matching.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.Utils;

import java.io.Serializable;

public class FixedIdentity implements Identity, Serializable {

	public FixedIdentity(final String username, final String password, final String domain, final String workstation) {
		_username = username;
		_password = password;
		_domain = domain;
		_workstation = workstation;
	}

	@Override
	public synchronized DataSource getUsernameSource() {
		// The source is created once and then reused. It stays null while the username is null,
		// which validateIdentity reads as a missing field; the other three getters follow the same
		// rule.
		if ((_usernamesrc == null) && (_username != null)) _usernamesrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), _username);
		return _usernamesrc;
	}

	public String getUsername() {
		return _username;
	}

	@Override
	public synchronized DataSource getPasswordSource() {
		if ((_passwordsrc == null) && (_password != null)) _passwordsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), _password);
		return _passwordsrc;
	}

	public String getPassword() {
		return _password;
	}

	@Override
	public synchronized DataSource getDomainSource() {
		if ((_domainsrc == null) && (_domain != null)) _domainsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), _domain);
		return _domainsrc;
	}

	public String getDomain() {
		return _domain;
	}

	@Override
	public synchronized DataSource getWorkstationSource() {
		if ((_workstationsrc == null) && (_workstation != null)) _workstationsrc = new FixedValueSource(DataSourceInitializer.noFurtherContext(), _workstation);
		return _workstationsrc;
	}

	public String getWorkstation() {
		return _workstation;
	}

	@Override
	public Identity replaceReferences(final DataSourceReplacementContext context) {
		return this;
	}

	public boolean isAnonymous() {
		return (_username == null) && (_password == null) && (_domain == null); // We can assume the workstation is null if it wasn't sent along with the domains username.
	}

	@Override
	public boolean hasProContent() {
		return false;
	}

	/**
	 * Identities differ only when a field is set on both sides with unequal values, or when
	 * exactly one side is anonymous. For example, ("bob", null, null, null) versus ("bob", "pw",
	 * null, null) is not different. An all-null identity versus ("bob", ...) is different, through
	 * the anonymity check.
	 */
	public boolean isDifferentFrom(final FixedIdentity other) {
		if (this == other) return false;

		if (isDifferent(_username, other._username)) return true;
		if (isDifferent(_password, other._password)) return true;
		if (isDifferent(_domain, other._domain)) return true;
		if (isDifferent(_workstation, other._workstation)) return true;

		if (isAnonymous() != other.isAnonymous()) return true;

		return false; // end-of-method
	}

	private static boolean isDifferent(final String one, final String other) {
		return (one != null) && (other != null) && (!one.equals(other));
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof FixedIdentity)) return false;
		final FixedIdentity other = (FixedIdentity)o;
		return Utils.equal(_username, other._username) && Utils.equal(_password, other._password) &&
		Utils.equal(_domain, other._domain) && Utils.equal(_workstation, other._workstation); // end-of-method
	}

	@Override
	public int hashCode() {
		// Adds the class-name hash to each field hash, with each field rotated by a distinct
		// amount. Swapping two field values therefore generally changes the result, while equal
		// identities still hash alike.
		return (getClass().getName().hashCode() +
		Integer.rotateLeft(Utils.lookupHash(_username), 1) + Integer.rotateLeft(Utils.lookupHash(_password), 2) +
		Integer.rotateLeft(Utils.lookupHash(_domain), 3) + Integer.rotateLeft(Utils.lookupHash(_workstation), 4));
	}

	private final String _username;
	private final String _password;
	private final String _domain;
	private final String _workstation;
	/**
	 * The source fields are not serialized and are rebuilt lazily by the synchronized getters.
	 */
	private transient FixedValueSource _usernamesrc;
	private transient FixedValueSource _passwordsrc;
	private transient FixedValueSource _domainsrc;
	private transient FixedValueSource _workstationsrc;

	private static final long serialVersionUID = -6649986157383763548L;
}
