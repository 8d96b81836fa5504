package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

/**
 * Checks whether a file is present at a URL.
 */
interface IUrlChecker
{
    /**
     * Three outcomes let callers tell a failed check apart from a file that is really missing.
     */
    enum CheckResult
    {
        /** The file is there. */
        PRESENT,
        /** The file is not there. */
        MISSING,
        /** The check could not tell. */
        UNKNOWN
    }

    /**
     * @return the URL the file can be fetched from
     */
    URL getUrl();

    /**
     * UNKNOWN is the answer when the check cannot decide either way.
     */
    CheckResult check();
}
