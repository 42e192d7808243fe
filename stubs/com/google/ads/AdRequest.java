// Stand-in for the AdMob SDK (com.google.ads), which no registry serves: a request for one ad.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
    }
}
