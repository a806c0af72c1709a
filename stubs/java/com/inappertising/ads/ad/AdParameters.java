// Stand-in for the ad SDK's request parameters: keeps only the placement key, the one value the app reads back.
package com.inappertising.ads.ad;

public class AdParameters {
    private final String placementKey;

    AdParameters(String placementKey) {
        this.placementKey = placementKey;
    }

    public String getPlacementKey() {
        return placementKey;
    }
}
