// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public enum CodeErrorInfoType {
    UNKNOWN_CODE
}
