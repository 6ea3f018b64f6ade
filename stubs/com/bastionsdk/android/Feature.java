// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public class Feature {
    private final String reference;
    private final String value;

    public Feature(String reference, String value) {
        this.reference = reference;
        this.value = value;
    }

    public String getReference() {
        return reference;
    }

    public String getValue() {
        return value;
    }
}
