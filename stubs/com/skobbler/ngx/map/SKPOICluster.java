// Stand-in for com.skobbler.ngx.map.SKPOICluster of the Skobbler map SDK, which no registry serves:
// a group of points of interest shown as one. A map listener receives one when it is
// selected; the app reads nothing from it, and this stand-in draws no map on which one could be
// selected.
package com.skobbler.ngx.map;

public class SKPOICluster
{
}
