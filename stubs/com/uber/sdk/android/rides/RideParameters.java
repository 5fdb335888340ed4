// Stand-in for the Uber rides SDK's ride parameters (not served in a form with these obfuscated
// names, which the code uses): a ride from the rider's own location to a drop-off point.
package com.uber.sdk.android.rides;

public class RideParameters {

    final boolean pickupAtMyLocation;
    final double dropoffLatitude;
    final double dropoffLongitude;
    final String dropoffNickname;
    final String dropoffAddress;

    RideParameters(a builder) {
        pickupAtMyLocation = builder.pickupAtMyLocation;
        dropoffLatitude = builder.dropoffLatitude;
        dropoffLongitude = builder.dropoffLongitude;
        dropoffNickname = builder.dropoffNickname;
        dropoffAddress = builder.dropoffAddress;
    }

    /**
     * Builds the parameters.
     */
    public static class a {

        private boolean pickupAtMyLocation;
        private double dropoffLatitude;
        private double dropoffLongitude;
        private String dropoffNickname;
        private String dropoffAddress;

        /**
         * Picks the rider up where the rider is.
         */
        public a a() {
            pickupAtMyLocation = true;
            return this;
        }

        /**
         * The drop-off point, its name and its address.
         */
        public a a(double latitude, double longitude, String nickname, String address) {
            dropoffLatitude = latitude;
            dropoffLongitude = longitude;
            dropoffNickname = nickname;
            dropoffAddress = address;
            return this;
        }

        public RideParameters b() {
            return new RideParameters(this);
        }
    }
}
