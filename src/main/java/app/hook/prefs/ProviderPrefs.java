/*
 * Preference backend that reaches the module's settings through a content provider, using
 * MultiprocessPreferences. Direct reads first switch to the module's own package context, then run
 * the plain read. The plain read queries a URI built from the key and a type name and takes column
 * 0 of the first row. Direct reads catch every Throwable and return the default, while plain reads
 * and writes let exceptions propagate. The static available flag starts true and is set by probe.
 */
package app.hook.prefs;

import a.b.k.q;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import de.robv.android.xposed.XposedBridge;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.welbelix.mapstweaks.XposedMod;
import ru.welbelix.mapstweaks.utils.MultiprocessPreferences;

public class ProviderPrefs implements PrefsBackend
{
	/**
	 * Static, so a probe through any instance changes isAvailable for every instance.
	 */
	public static final AtomicBoolean available = new AtomicBoolean(true);
	
	@Override
	public boolean isAvailable()
	{
		return available.get();
	}
	
	@Override
	public boolean probe(Context ctx)
	{
		try
		{
			// The backend is usable exactly when a module package context can be created;
			// getModuleContext returns null instead of throwing for the exceptions it catches.
			boolean result = getModuleContext(ctx) != null;
			available.set(result);
			
			return result;
		}
		catch (Throwable t)
		{
			// Throwables that getModuleContext does not catch, such as Errors, also mark the
			// backend unavailable.
			available.set(false);
			
			// report the backend as unavailable
			return false;
		}
	}
	
	@Override
	public boolean readBooleanDirect(Context ctx, String key, boolean defaultValue)
	{
		try
		{
			// From here on, buildUri and the content resolver work with the module context, not
			// the caller's.
			ctx = getModuleContext(ctx);
			
			// A null module context gives defaultValue without any query.
			return ctx != null ? readBoolean(ctx, key, defaultValue) : defaultValue;
		}
		catch (Throwable t)
		{
			// Any failure, including one from the provider query, gives defaultValue after the
			// throwable is written to the Xposed log.
			q.e.log("Cannot load preferences", true);
			XposedBridge.log(t);
			
			return defaultValue;
		}
	}
	
	@Override
	public int readIntDirect(Context ctx, String key, int defaultValue)
	{
		try
		{
			ctx = getModuleContext(ctx);
			
			return ctx != null ? readInt(ctx, key, defaultValue) : defaultValue;
		}
		catch (Throwable t)
		{
			q.e.log("Cannot load preferences", true);
			XposedBridge.log(t);
			
			return defaultValue;
		}
	}
	
	@Override
	public boolean readBoolean(Context ctx, String key, boolean defaultValue)
	{
		boolean answer = defaultValue;
		MultiprocessPreferences.Preferences preferenceManager = MultiprocessPreferences.getPreferences(ctx);
		// Queries the URI built from key and type "boolean"; a null cursor or an empty result
		// leaves the default.
		Cursor cur = preferenceManager.context.getContentResolver().query(MultiprocessPreferences.buildUri(preferenceManager.context, key, "boolean"), null, null, null, null);
		
		if (cur != null)
		{
			if (cur.moveToFirst())
				answer = cur.getInt(0) > 0;
			cur.close();
		}
		return answer;
	}
	
	/**
	 * Returns null after logging when the module package cannot be opened, for example on
	 * PackageManager.NameNotFoundException.
	 */
	public static Context getModuleContext(Context ctx)
	{
		try
		{
			// On API 24 and later the context is moved to device-protected storage, which is
			// reachable before the user first unlocks the device.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				return ctx.createPackageContext(XposedMod.class.getPackage().getName(), Context.CONTEXT_IGNORE_SECURITY)
						.createDeviceProtectedStorageContext();
			}
			else return ctx.createPackageContext(XposedMod.class.getPackage().getName(), Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (Exception t)
		{
			q.e.log("Cannot load module context", true);
			XposedBridge.log(t);
			
			return null;
		}
	}
	
	@Override
	public long readLongDirect(Context ctx, String key, long defaultValue)
	{
		try
		{
			ctx = getModuleContext(ctx);
			
			return ctx != null ? readLong(ctx, key, defaultValue) : defaultValue;
		}
		catch (Throwable t)
		{
			q.e.log("Cannot load preferences", true);
			XposedBridge.log(t);
			
			return defaultValue;
		}
	}
	
	@Override
	public long readLong(Context ctx, String key, long defaultValue)
	{
		long answer = defaultValue;
		MultiprocessPreferences.Preferences preferenceManager = MultiprocessPreferences.getPreferences(ctx);
		Cursor cur = preferenceManager.context.getContentResolver().query(MultiprocessPreferences.buildUri(preferenceManager.context, key, "long"), null, null, null, null);
		
		if (cur != null)
		{
			if (cur.moveToFirst())
				answer = cur.getLong(0);
			cur.close();
		}
		return answer;
	}
	
	@Override
	public int readInt(Context ctx, String key, int defaultValue)
	{
		int answer = defaultValue;
		MultiprocessPreferences.Preferences preferenceManager = MultiprocessPreferences.getPreferences(ctx);
		// Same query as readBoolean but with type "integer"; column 0 of the first row becomes the
		// result.
		Cursor cur = preferenceManager.context.getContentResolver().query(MultiprocessPreferences.buildUri(preferenceManager.context, key, "integer"), null, null, null, null);
		
		if (cur != null)
		{
			if (cur.moveToFirst())
				answer = cur.getInt(0);
			cur.close();
		}
		return answer;
	}
	
	@Override
	public void writeBoolean(Context ctx, String key, boolean value)
	{
		// Each write opens an editor, puts one entry into its values and commits it, so writing
		// several keys costs several commits.
		MultiprocessPreferences.Editor prefs = MultiprocessPreferences.getPreferences(ctx).edit();
		
		prefs.values.put(key, value);
		
		prefs.commit();
	}
	
	@Override
	public void writeInt(Context ctx, String key, int value)
	{
		MultiprocessPreferences.Editor prefs = MultiprocessPreferences.getPreferences(ctx).edit();
		
		prefs.values.put(key, value);
		
		prefs.commit();
	}
	
	@Override
	public void writeLong(Context ctx, String key, long value)
	{
		MultiprocessPreferences.Editor prefs = MultiprocessPreferences.getPreferences(ctx).edit();
		
		prefs.values.put(key, value);
		
		prefs.commit();
	}
}
