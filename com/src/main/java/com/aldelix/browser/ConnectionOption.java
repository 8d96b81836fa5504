/*
 * Holds one WinInet per-connection option: its numeric option code and a value of a fixed type.
 * The static factories tie each code to a value type and, for flag options, to a constant-name
 * prefix. toString uses that prefix to print the set flags by name. equals and hashCode use only
 * the option code and the value.
 */
package com.aldelix.browser;

import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.WinInetOptions;

import java.io.Serializable;

public class ConnectionOption<V> implements Serializable {

	public final int _option_code;

	/**
	 * The value is public and mutable, and equals and hashCode read it, so change it only while
	 * the option is not used as a key in a hash-based collection.
	 */
	public V _value;

	private final String _value_constant_name_prefix;
	private final Class<V> _desired_type;

	private ConnectionOption(int option, Class<V> type) {
		this(option, null, type);
	}

	private ConnectionOption(int option, String constant_name_prefix, Class<V> type) {
		_option_code = option;
		_value_constant_name_prefix = constant_name_prefix;
		_desired_type = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ConnectionOption)) {
			return false;
		}
		ConnectionOption<?> other = (ConnectionOption<?>) obj;
		// The constant prefix and the desired type are not compared, so two options with the same
		// code and value are equal.
		return _option_code == other._option_code && Utils.equal(_value, other._value);
	}

	@Override
	public int hashCode() {
		return ConnectionOption.class.hashCode() ^ _option_code * 7 ^ Utils.lookupHash(_value);
	}

	/**
	 * Produces text like: Option: <code> (<constant name>) - Value: "host:80". String values are
	 * wrapped in double quotes. When the option has a prefix and an Integer value, the matching
	 * flag names follow in parentheses.
	 */
	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append("Option: ");
		result.append(_option_code);
		result.append(" (");
		result.append(ClassUtils.findConstant(WinInetOptions.class, "INTERNET_PER_CONN_", _option_code));
		result.append(") - Value: ");

		boolean suppress_quotes = _value instanceof String;

		if (suppress_quotes) {
			result.append('"');
		}

		result.append(_value);

		if (suppress_quotes) {
			result.append('"');
		}

		if (_value_constant_name_prefix != null && _value instanceof Integer) {

			result.append(" (");
			result.append(ClassUtils.getFlags(WinInetOptions.class, _value_constant_name_prefix, false, (Integer) _value));
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Only this factory and the auto-discovery flags factory set a prefix, so only those two
	 * options get flag names in toString.
	 */
	public static ConnectionOption<Integer> optionProxyTypeFlags() {
		return new ConnectionOption<Integer>(WinInetOptions.INTERNET_PER_CONN_FLAGS, "PROXY_TYPE_", Integer.class);
	}

	public static ConnectionOption<String> optionProxyServer() {
		return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_PROXY_SERVER, String.class);
	}

	public static ConnectionOption<String> optionProxyBypass() {
		return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_PROXY_BYPASS, String.class);
	}

	public static ConnectionOption<String> optionProxyAutoconfigUrl() {
		return new ConnectionOption<String>(WinInetOptions.INTERNET_PER_CONN_AUTOCONFIG_URL, String.class);
	}

	public static ConnectionOption<Integer> optionProxyAutoDiscoveryFlags() {
		return new ConnectionOption<Integer>(WinInetOptions.INTERNET_PER_CONN_AUTODISCOVERY_FLAGS, "AUTO_PROXY_FLAG_", Integer.class);
	}

	private static final long serialVersionUID = 7907657674317449197L;

}
