// Stand-in for the offline map package manager of the Skobbler map SDK
// (com.skobbler.ngx.packages.SKPackageManager), which no registry serves. The SDK's map packages
// can't be downloaded or installed without the SDK, so the list of installed packages is empty.
package com.skobbler.ngx.packages;

public final class SKPackageManager
{
	private static final SKPackageManager INSTANCE = new SKPackageManager();

	private SKPackageManager()
	{
	}

	public static SKPackageManager getInstance()
	{
		return INSTANCE;
	}

	public SKPackage[] getInstalledPackages()
	{
		return new SKPackage[0];
	}
}
