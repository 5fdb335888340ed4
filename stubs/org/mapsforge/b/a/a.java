// Stand-in for a settings singleton of the mapsforge map library under its obfuscated name
// (org.mapsforge.b.a.a): c() gives the one instance and a(boolean) sets its switch, which the app
// turns on at start-up. No map is drawn, so nothing reads the switch back.
package org.mapsforge.b.a;

public final class a
{
	private static final a INSTANCE = new a();

	private boolean enabled;

	private a()
	{
	}

	public static a c()
	{
		return INSTANCE;
	}

	public void a(boolean enabled)
	{
		this.enabled = enabled;
	}
}
