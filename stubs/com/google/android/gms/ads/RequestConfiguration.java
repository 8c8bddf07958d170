// Stand-in for Google Mobile Ads (ad service, see README): global request settings; nothing here filters by them.
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static class Builder {
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
