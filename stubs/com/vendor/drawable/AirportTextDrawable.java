package com.vendor.drawable;

/**
 * Stand-in for a vendor drawable that showed an airport's ident; the shopping SDK's FAB menu only
 * declares a field of this type and never makes one, so the type is all it needs.
 */
public class AirportTextDrawable {
}
