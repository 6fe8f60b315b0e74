// Stand-in for the older ad SDK's request class: only the emulator's test device id that the app
// names. No ad is ever served.
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "emulator";
}
