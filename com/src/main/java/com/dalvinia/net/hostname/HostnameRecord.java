package com.dalvinia.net.hostname;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HostnameRecord {
	//----- Construction --------------------------------------------------------------------------
	/** Expiration time, in {@link System#nanoTime()} terms. */
	private long _expiration_NT;
	/** Addresses held for each record type, indexed by record type ordinal. */
	private final InetAddress[][] _address_map;
	/** Current index of active address for each address type. */
	private final int[] _cursor_map;
	
	//----- Public Simple Functions ---------------------------------------------------------------
	/** Construct a record from the given addresses and TTL. */
	HostnameRecord(InetAddress[] addresses, Duration ttl) {
		// Each list is sized to the full input because the split between IPv4 and IPv6 is unknown
		// in advance.
		List<InetAddress> ipv4 = new ArrayList<>(addresses.length);
		List<InetAddress> ipv6 = new ArrayList<>(addresses.length);
		for (InetAddress ia: addresses) {
			if (ia instanceof Inet4Address) {
				// Smells like IPv4
				ipv4.add(ia);
			} else if (ia instanceof Inet6Address) {
				// Smells like IPv6
				ipv6.add(ia);
			} else {
				// No effect on valid records, so just report with a debug output.
				if (ia == null) throw new NullPointerException("null address");
				// Addresses of other types are kept only in the IP_ANY row.
				Debug.log.out("HostnameRecord.<init>: Unrecognized general IP address type: "+ia.getClass());
			}
		}
		RecordType[] types = HostnameRecord.RECORD_TYPE_CACHE;
		_address_map = new InetAddress[types.length][];
		_cursor_map = new int[types.length];
		_address_map[RecordType.IPv4.ordinal()] = ipv4.toArray(new Inet4Address[ipv4.size()]);
		_address_map[RecordType.IPv6.ordinal()] = ipv6.toArray(new Inet6Address[ipv6.size()]);
		// The caller's array is stored as is, not copied, so later changes to it show through this
		// row.
		_address_map[RecordType.IP_ANY.ordinal()] = addresses;
		setTTL(ttl);
	}
	/** Copy constructor */
	HostnameRecord(HostnameRecord copy_from) {
		// Shallow copy: address rows are only ever replaced, never modified in place
		_address_map = copy_from._address_map.clone();
		// The cursor array is cloned, so each copy rotates independently. The address rows are
		// shared.
		_cursor_map = copy_from._cursor_map.clone();
		_expiration_NT = copy_from._expiration_NT;
	}
	/** Construct an empty record that is already expired. */
	HostnameRecord() {
		_address_map = new InetAddress[RECORD_TYPE_CACHE.length][];
		_cursor_map = new int[RECORD_TYPE_CACHE.length];
		// A cursor of -1 marks a row with no addresses. getAddress on such a row would index out
		// of bounds.
		Arrays.fill(_cursor_map, -1);
		// The expiration is set slightly in the past so that isExpired returns true immediately.
		_expiration_NT = System.nanoTime() - 1000;
	}
	public synchronized boolean isExpired() {
		// The check uses a subtraction rather than comparing the two values directly, which keeps
		// it correct across nanoTime wraparound.
		return System.nanoTime() - _expiration_NT > 0;
	}
	/** Set the expiration timeout from now. */
	public synchronized void setTTL(Duration ttl) {
		long req_nt;
		if (ttl != null) {
			req_nt = ttl.getValue(TimeUnit.NANOSECONDS);
		} else {
			// A null TTL means the record effectively never expires. Adding MAX_VALUE can wrap the
			// sum, and the difference test in isExpired tolerates this.
			req_nt = Long.MAX_VALUE;
		}
		_expiration_NT = System.nanoTime() + req_nt;
	}
	/** Rotate to the next address in the record set for every type. */
	synchronized void rotateAddresses() {
		for (int i=0,z=RECORD_TYPE_CACHE.length; i<z; i++) {
			advanceCursor(i);
		}
	}
	/**
	 * Get the current set of addresses this record holds for
	 * the designated type without altering the cursor position.
	 */
	synchronized InetAddress[] peekAddresses(RecordType rt) {
		// This returns the internal array, not a copy, so callers must not modify it.
		return _address_map[rt.ordinal()];
	}
	/**
	 * Count the number of addresses held.
	 */
	public int countAddresses(RecordType rt) {
		InetAddress[] addresses = peekAddresses(rt);
		if (addresses == null) return 0;
		return addresses.length;
	}
	/**
	 * Call with internal index
	 *
	 * @see #RECORD_TYPE_CACHE
	 */
	private synchronized void advanceCursor(int i) {
		InetAddress[] address_map_row;
		if ((address_map_row = _address_map[i]) == null || address_map_row.length == 0) {
			// Clear the cursor in special case that the address list is empty
			_cursor_map[i] = (-1);
			return;
		}
		// Cursors wrap around. For example, with 3 addresses the cursor moves 0, 1, 2 and back to
		// 0.
		int cv = _cursor_map[i] + 1;
		if (cv >= address_map_row.length) {
			cv = 0;
		}
		_cursor_map[i] = cv;
	}
	/**
	 * Advance all currently-tracked types that match the provided address.
	 *
	 * @return true if at least one address was advanced.
	 */
	public synchronized boolean advanceToAlternateOf(InetAddress target) {
		boolean matched = false;
		for (int i=0,z=RECORD_TYPE_CACHE.length; i<z; i++) {
			InetAddress[] address_map_row;
			if ((address_map_row = _address_map[i]) == null || address_map_row.length == 0) continue;
			// A match is checked only against the current address of each row, so a target that is
			// not at the cursor leaves that row unchanged.
			if (target.equals(address_map_row[_cursor_map[i]])) {
				advanceCursor(i);
				matched = true;
			}
		}
		return matched;
	}
	/** Get the current active address of the given type. */
	public synchronized InetAddress getAddress(RecordType rt) {
		int ri;
		// Throws ArrayIndexOutOfBoundsException when the row is empty (cursor -1) and
		// NullPointerException when the row is null.
		return _address_map[ri = rt.ordinal()][_cursor_map[ri]];
	}
	/** Get a copy of all addresses available for the given type, starting at the active address. */
	public synchronized InetAddress[] getAddresses(RecordType rt) {
		int ri;
		return createRotatedCopy(_address_map[ri = rt.ordinal()], _cursor_map[ri]);
	}
	/**
	 * Replace contents with more recent resolution record if the new record matches set of addresses
	 * currently held. Rotation state will thus be preserved. Types for which no addresses are
	 * currently held are always replaced.
	 * 
	 * @param allow_rotation if true, then allow prior record to be considered a "match" if they differ
	 *		only by {@link ArrayUtils#detectRotation rotation}.
	 * @param refuse_if_same Throw an exception if a type's content matched the current state. The
	 *		exception is thrown after all other types and the expiration have been updated.
	 * @return {@code true} iff a refresh occurred.
	 */
	synchronized boolean refreshFrom(HostnameRecord other, boolean allow_rotation, boolean refuse_if_same) throws RefreshDeniedException {
		boolean refreshed = false;
		boolean refuse = false;
		// Both records are locked, this one then the other. Two threads refreshing in opposite
		// directions could therefore deadlock.
		synchronized(other) {
			for (int i=0,z=RECORD_TYPE_CACHE.length; i<z; i++) {
				InetAddress[] other_addresses;
				// A row the other record lacks leaves this record's row and cursor untouched.
				if ((other_addresses = other._address_map[i]) == null) continue;
				InetAddress[] self_addresses;
				if ((self_addresses = _address_map[i]) != null && self_addresses.length != 0) {
					// Held addresses are only refreshed from a matching set.
					boolean match;
					if (allow_rotation) {
						match = (ArrayUtils.detectRotation(self_addresses, other_addresses) == null);
					} else {
						match = Arrays.equals(other_addresses, self_addresses);
					}
					if (!match) continue;
					if (refuse_if_same) {
						refuse = true;
						continue;
					}
				}
				// Else allowed to refresh. Write in the new information.
				_address_map[i] = other_addresses;
				// The cursor is taken from the other record together with its addresses, so it
				// stays within range of the new row.
				_cursor_map[i] = other._cursor_map[i];
				refreshed = true;
			}
			// Update global expiration (which moves this instance forward for all records)
			this._expiration_NT = other._expiration_NT;
		}
		if (refuse) {
			throw new RefreshDeniedException();
		}
		return refreshed;
	}
	/**
	 * Creates a copy of the entries in {@code source} array, but normalizes so that
	 * the entry at index {@code cursor} is returned at index 0 (if {@code cursor} = 0, then
	 * the returned array is simply a clone).
	 * 
	 * @param source Source is allowed to be {@code null}.
	 */
	private static InetAddress[] createRotatedCopy(InetAddress[] source, int cursor) {
		if (source == null) return null;
		InetAddress[] out = new InetAddress[source.length];
		// For example, with 4 addresses and cursor 1, elements 1 through 3 go to positions 0
		// through 2 and element 0 goes to position 3. A cursor of -1 (empty row) is treated as 0.
		if (cursor < 0) cursor = 0;
		int pre_cursor_length = source.length - cursor;
		System.arraycopy(source, cursor, out, 0, pre_cursor_length);
		System.arraycopy(source, 0, out, pre_cursor_length, cursor);
		return out;
	}
	private static final RecordType[] RECORD_TYPE_CACHE = RecordType.values();
}
