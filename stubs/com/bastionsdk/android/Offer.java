// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

import java.util.List;
import java.util.Map;

public class Offer {
    private final String offerReference;
    private final List<Feature> features;
    private final List<Resource> resources;
    private final Map<String, String> offerAdditionalParameters;

    public Offer(String offerReference, List<Feature> features, List<Resource> resources,
            Map<String, String> offerAdditionalParameters) {
        this.offerReference = offerReference;
        this.features = features;
        this.resources = resources;
        this.offerAdditionalParameters = offerAdditionalParameters;
    }

    public String getOfferReference() {
        return offerReference;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public Map<String, String> getOfferAdditionalParameters() {
        return offerAdditionalParameters;
    }
}
