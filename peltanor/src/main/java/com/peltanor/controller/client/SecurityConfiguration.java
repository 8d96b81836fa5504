package com.peltanor.controller.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;

/**
 * Who may use the controller service and whether it must be reached over SSL (JSON body of
 * POST /controller/security), e.g. {"requireSSL":true,"users":{"portal":["user","admin"]}}.
 * <p>
 * Until a configuration with users is set, the controller is unconfigured: any named user
 * authenticates and holds the roles "user" and "admin", so that the portal can log in and set the
 * real configuration. A request without a user name holds no role.
 */
public class SecurityConfiguration
{
	/**
	 * Public and mutable; getRoles returns a clone, so callers can't change it through that
	 * method.
	 */
	public static final String[] ALL_ROLES = { "user", "admin" };

	/**
	 * Created lazily in the unconfigured state. Synchronized together with setInstance, so a
	 * reader sees the latest instance.
	 */
	public static synchronized SecurityConfiguration getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SecurityConfiguration();
		}
		return INSTANCE;
	}

	public static synchronized void setInstance(SecurityConfiguration config)
	{
		// Passing null makes the next getInstance() create a fresh unconfigured instance.
		INSTANCE = config;
	}

	public boolean requireSSL()
	{
		return _require_ssl;
	}

	/**
	 * @return true if the user is known to this configuration.
	 */
	public boolean authenticateUser(String user)
	{
		if (user == null)
		{
			return false;
		}
		if (_users == null)
		{
			// Unconfigured: any non-null user name is accepted.
			return true;
		}
		return _users.containsKey(user);
	}

	/**
	 * @return the roles of the user; empty for unknown users.
	 */
	public String[] getRoles(String user)
	{
		if (!authenticateUser(user))
		{
			return new String[0];
		}
		if (_users == null)
		{
			// A clone, so a caller changing the result can't alter ALL_ROLES.
			return ALL_ROLES.clone();
		}
		String[] roles = _users.get(user);
		// A listed user mapped to null roles gets an empty array. For example, with
		// {"portal":["user"]}, isUserInRole("portal","admin") is false.
		return roles == null ? new String[0] : roles.clone();
	}

	public boolean isUserInRole(String user, String role)
	{
		return Arrays.asList(getRoles(user)).contains(role);
	}

	@JsonProperty("requireSSL")
	private boolean _require_ssl = false;

	/**
	 * user name to roles; null while the controller is unconfigured.
	 */
	@JsonProperty("users")
	private Map<String, String[]> _users = null;

	private static SecurityConfiguration INSTANCE = null;
}
