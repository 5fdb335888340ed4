// Stand-in for the map-version listener of the Skobbler map SDK
// (com.skobbler.ngx.versioning.SKMapUpdateListener), which no registry serves: the calls about map
// data versions that the app's map fragment implements. No map data is versioned here, so
// SKVersioningManager makes none of them.
package com.skobbler.ngx.versioning;

public interface SKMapUpdateListener
{
	void onMapVersionSet(int version);

	void onVersionFileDownloadTimeout();

	void onNewVersionDetected(int version);

	void onNoNewVersionDetected();
}
