// Stand-in for the ad service's request class: the real ad SDK can't be had here, and no ad is
// ever served. Only the members that the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
