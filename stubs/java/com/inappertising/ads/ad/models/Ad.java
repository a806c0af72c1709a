// Stand-in for the ad SDK's ad model: a name and its keys (the stand-in SDK never delivers one).
package com.inappertising.ads.ad.models;

public class Ad {
    private final String name;
    private final String[] keys;

    public Ad(String name, String... keys) {
        this.name = name;
        this.keys = keys;
    }

    public String getName() {
        return name;
    }

    public String getKey(int index) {
        return index < keys.length ? keys[index] : null;
    }
}
