package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

/**
 * Wraps another checker and stops calling it once it has given a definite answer.
 */
class CachingUrlChecker implements IUrlChecker {

	public CachingUrlChecker(IUrlChecker wrapped) {
		_checker = wrapped;
	}

	/* (non-Javadoc)
	 * @see com.aldelix.trainer.controller.engines.amazon.IUrlChecker#getUrl()
	 */
	@Override
	public URL getUrl() {
		return _checker.getUrl();
	}

	/**
	 * Returns the cached result once a definite (non-UNKNOWN) result has been obtained.
	 */
	@Override
	public CheckResult check() {
		// Reads the volatile field once so the check and the return use the same value.
		CheckResult cached = _cached_result;
		if (cached != null) {
			return cached;
		}
		
		cached = _checker.check();
		// UNKNOWN is not cached, so the next call asks the wrapped checker again.
		if (cached != CheckResult.UNKNOWN) {
			_cached_result = cached;
		}
		return cached;
	}

	private final IUrlChecker _checker;
	private volatile CheckResult _cached_result;
}
