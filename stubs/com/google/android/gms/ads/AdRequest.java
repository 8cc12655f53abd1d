// Stand-in for Google Mobile Ads' AdRequest (the real library is not served from Maven Central):
// the builder accepts the app's targeting options and ignores them, as every ad is a test ad.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";
    public static final int GENDER_FEMALE = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
