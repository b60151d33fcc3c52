// Stand-in for the ad SDK's banner sizes: only the size that the settings screen asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Only SMART_BANNER exists; the real class has more sizes.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
