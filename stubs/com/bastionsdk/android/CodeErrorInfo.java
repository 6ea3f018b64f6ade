// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public class CodeErrorInfo {
    private final CodeErrorInfoType type;

    public CodeErrorInfo(CodeErrorInfoType type) {
        this.type = type;
    }

    public CodeErrorInfoType getType() {
        return type;
    }
}
