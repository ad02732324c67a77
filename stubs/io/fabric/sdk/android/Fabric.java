/*
 * Stand-in for a crash and event reporting SDK that no registry here serves: it logs what it is
 * given and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric
{
	public static Fabric with(Context context, Object... kits)
	{
		for (Object kit : kits)
			Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
		return new Fabric();
	}
}
