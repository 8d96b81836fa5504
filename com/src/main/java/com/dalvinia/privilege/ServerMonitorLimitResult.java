package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

/** Return value for a server monitor limit check. */
public final class ServerMonitorLimitResult {


    /** Encapsulates the success/failure status of the server monitor limit check. */
    public static enum Code {
        /** Server monitoring is OK; no constraints were violated */
        OK,
        /** The number of servers exceeds the number available in the demo; {@link ServerMonitorLimitResult#getMessage()} should provide details. */
        FAILED_DEMO,
        /** The number of servers exceeds the number available in the license */
        FAILED_LICENSE
        };

    /** Sole ctor
     * @param r The status code
     * @param actualLimit Some client-specific value for ancillary information. Typically this could be the
     * maximum number of servers that the demo or license supports.  */
    public ServerMonitorLimitResult(Code r, int actualLimit) {
        // The code is not checked. A null code, like OK, makes getMessage return null.
        _result = r;
        // Used only to fill the limit into the failure messages; it is ignored for OK.
        _actual_limit = actualLimit;
        }

    public Code getResult() {
        return _result;
        }

    /** @return A UI-level descrption of the status code, for use in a dialog box. Returns null for codes where an error
     * has not been generated */
    public String getMessage() {
        // Both failure messages embed the limit. One refers to the license and the other to the
        // demo.
        if (_result ==  Code.FAILED_LICENSE) {
            return TextFactory.getText("license-constraint.too_many_servers_for_license", new Object[]{ Integer.valueOf(_actual_limit) });
            }

        else if (_result == Code.FAILED_DEMO) {
            return TextFactory.getText("license-constraint.too_many_servers_for_demo", new Object[]{ Integer.valueOf(_actual_limit) });
            }

        // OK has no message, so callers must check for null before showing it.
        return null;
        }


    //////////////////////////////////////////////////////////////////////////////

    private final Code _result;
    private final int _actual_limit;
}
