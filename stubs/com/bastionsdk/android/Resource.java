// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

public class Resource {
    private final String reference;
    private final int quantity;

    public Resource(String reference, int quantity) {
        this.reference = reference;
        this.quantity = quantity;
    }

    public String getReference() {
        return reference;
    }

    public int getQuantity() {
        return quantity;
    }
}
