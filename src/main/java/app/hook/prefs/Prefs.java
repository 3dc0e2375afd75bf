/*
 * Static facade over the two preference backends, which are created lazily in the order
 * ProviderPrefs, then LocalPrefs. Writes go to every backend, while readBoolean only asks the
 * first. readBooleanChecked probes all backends once, guarded by initialized, then reads directly
 * from the first backend that reports itself available.
 */
package app.hook.prefs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Prefs
{
	public static final AtomicBoolean initialized = new AtomicBoolean(false);
	
	public static final ArrayList<PrefsBackend> backends = new ArrayList<>(2);
	
	/**
	 * Index 0 is always ProviderPrefs, as filled in by getBackends.
	 */
	public static PrefsBackend primary()
	{
		return getBackends().get(0);
	}
	
	public static void initBackends(Context context)
	{
		// Only the first caller probes. The results count only through their side effects, such as
		// ProviderPrefs updating its available flag.
		if (initialized.compareAndSet(false, true))
		{
			for (PrefsBackend backend : getBackends())
			{
				backend.probe(context);
			}
		}
	}
	
	public static void writeLong(Context context, String key, long value)
	{
		for (PrefsBackend backend : getBackends())
		{
			backend.writeLong(context, key, value);
		}
	}
	
	public static boolean readBoolean(Context context, String key, boolean defaultValue)
	{
		return primary().readBoolean(context, key, defaultValue);
	}
	
	/**
	 * With the current list, this returns ProviderPrefs unless its probe failed, and otherwise
	 * LocalPrefs, which always reports available.
	 */
	public static PrefsBackend findAvailable()
	{
		for (PrefsBackend backend : getBackends())
		{
			if (backend.isAvailable())
				return backend;
		}
		
		// fall back to the primary backend
		return primary();
	}
	
	public static boolean readBooleanChecked(Context ctx, String key, boolean defaultValue)
	{
		initBackends(ctx);
		
		return findAvailable().readBooleanDirect(ctx, key, defaultValue);
	}
	
	/**
	 * Fills the list on first use; callers iterate the returned shared list directly.
	 */
	public static synchronized List<PrefsBackend> getBackends()
	{
		if (backends.isEmpty())
		{
			synchronized (Prefs.class)
			{
				if (backends.isEmpty())
				{
					backends.add(new ProviderPrefs());
					backends.add(new LocalPrefs());
				}
			}
		}
		
		return backends;
	}
	
	public static void writeBoolean(Context context, String key, boolean value)
	{
		for (PrefsBackend backend : getBackends())
		{
			backend.writeBoolean(context, key, value);
		}
	}
}
