/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: nothing is
 * requested and nothing is shown.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
