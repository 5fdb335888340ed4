/*
 * Fixes a single AWS region, US East 1, as a shared constant for other code.
 */
package com.velbevik.aws;

import com.amazonaws.regions.Regions;

public final class AwsConfig
{
    public static final Regions region = Regions.US_EAST_1;
}
