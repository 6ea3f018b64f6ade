// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public enum FailReason {
    /** The code is unknown or used up. */
    INVALID_CODE,
    /** Bastion has no started activity. */
    NOT_STARTED
}
