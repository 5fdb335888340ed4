// Stand-in for the APK expansion downloader's helpers (Google Play's, not served): the shared
// random source.
package com.google.android.vending.expansion.downloader;

import java.util.Random;

public class Helpers {

    public static Random sRandom = new Random();
}
