/*
 * Stand-in for Google Mobile Ads, which no registry here serves. There is no ad server: nothing is
 * requested and nothing is shown.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
