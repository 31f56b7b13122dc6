// Stand-in for the ad service's SDK (not rebuilt): a request that no server ever answers.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
