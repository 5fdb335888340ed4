// Stand-in for com.skobbler.ngx.map.SKMapPOI of the Skobbler map SDK, which no registry serves:
// a point of interest of the map data. A map listener receives one when it is
// selected; the app reads nothing from it, and this stand-in draws no map on which one could be
// selected.
package com.skobbler.ngx.map;

public class SKMapPOI
{
}
