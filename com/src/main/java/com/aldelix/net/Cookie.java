/*
 * Holds one cookie as byte arrays for name, value, domain and path, plus a secure flag and an
 * expiration time in milliseconds since the epoch. The string constructors encode their arguments
 * with the platform default charset. A null value means the cookie has a name but no value, and
 * both write and toString then leave out the "=" part. isExpired treats an expiration of -1 as
 * never expiring. equals and hashCode look only at the four byte arrays.
 */
package com.aldelix.net;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public class Cookie implements Serializable, Cloneable {
	protected byte[] _name;
	protected byte[] _value;
	protected byte[] _domain;
	protected byte[] _path;

	protected boolean _secure = false;
	/**
	 * -1 means no expiration; any other value is an absolute time compared against
	 * System.currentTimeMillis().
	 */
	protected long _expiration = -1L;

	public Cookie() {
	}

	public Cookie(String name, String value, String domain, String path) {
		init(name, value, domain, path, -1L);
	}

	public Cookie(String name, String value, String domain, String path, long expiration) {
		init(name, value, domain, path, expiration);
	}

	/**
	 * name, domain and path must be non-null or getBytes throws NullPointerException; only the
	 * value may be null.
	 */
	private void init(String name, String value, String domain, String path, long expiration) {
		_name = name.getBytes();
		if (value != null) {
			_value = value.getBytes();
		} else {
			_value = null;
		}
		_domain = domain.getBytes();
		_path = path.getBytes();
		_expiration = expiration;
	}

	public byte[] getName() {
		return _name;
	}

	public byte[] getValue() {
		return _value;
	}

	public void setValue(byte[] value) {
		_value = value;
	}

	public void setExpiration(long expiration) {
		_expiration = expiration;
	}

	public byte[] getDomain() {
		return _domain;
	}

	public byte[] getPath() {
		return _path;
	}

	public long getExpiration() {
		return _expiration;
	}

	public boolean isSecure() {
		return _secure;
	}

	public void setSecure(boolean secure) {
		_secure = secure;
	}

	public boolean isExpired() {
		if (_expiration == -1L) {
			return false; // cookie never expires
		} else {
			// For example, expiration 1000 with current time 2000 gives true, so the cookie counts
			// as expired.
			return _expiration < System.currentTimeMillis();
		}
	}

	/**
	 * Writes "name=value", or just "name" when the value is null; the caller writes any separators
	 * between cookies.
	 */
	public void write(ByteArrayBuffer bab) {
		bab.addBytes(_name);
		if (_value != null) {
			bab.addByte((byte) '=');
			bab.addBytes(_value);
		}

		// domain and path are not written
	}	

	@Override
	public Cookie clone() {
		try {
			// Object.clone copies the fields only, so the clone shares the same byte arrays with
			// this cookie.
			return (Cookie) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a toString() for this cookie, without the leading "Cookie:".
	 */
	@Override
    public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new String(_name));
		if (_value != null) {
			sb.append('=');
			sb.append(new String(_value));
		}
		sb.append(", path=");
		sb.append(new String(_path));
		if (_domain != null) {
			sb.append(", domain=");
			sb.append(new String(_domain));
		}
        // The never-expiring value -1 prints no expires part.
        if (_expiration > -1) {
            sb.append(", expires=");
            sb.append(DateFormat.getDateTimeInstance().format(new Date(_expiration)));
        }

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof Cookie)) {
			return false;
		}

		Cookie that = (Cookie) obj;
		// The expiration and the secure flag are not compared, so cookies that differ only in
		// those are equal.
		if (!ByteArrayUtils.equals(this._name, that._name)) {
			return false;
		}
		if (!ByteArrayUtils.equals(this._value, that._value)) {
			return false;
		}
		if (!ByteArrayUtils.equals(this._path, that._path)) {
			return false;
		}
		if (!ByteArrayUtils.equals(this._domain, that._domain)) {
			return false;
		}

		Debug.log.out("Bad equals implementation.", new UnsupportedOperationException());
		return true;
	}

	@Override
	public int hashCode() {
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		// Combines the same four arrays that equals compares, with multiplier 31, so equal cookies
		// get equal hash codes.
		int result = Arrays.hashCode(_name);
		result = 31 * result + Arrays.hashCode(_value);
		result = 31 * result + Arrays.hashCode(_path);
		result = 31 * result + Arrays.hashCode(_domain);
		return result;
	}

	static final long serialVersionUID = -8810900662582525353L;

}
