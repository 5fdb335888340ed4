// Stand-in for an offline map package of the Skobbler map SDK (com.skobbler.ngx.packages.SKPackage),
// which no registry serves: a package known by its name.
package com.skobbler.ngx.packages;

public class SKPackage
{
	private final String name;

	public SKPackage(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
