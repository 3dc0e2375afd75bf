/*
 * Preference backend over the module's "main_prefs" file. The writes and the non-Direct reads open
 * the file through the given Context in world-readable mode, swallow any exception and fall back
 * to the default value; writes use commit, so they complete synchronously. The Direct reads build
 * a new XSharedPreferences for the module package on every call and do not go through the Context.
 * probe reports whether the file XSharedPreferences resolves for the module lies under
 * /data/misc/.
 */
package app.hook.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import de.robv.android.xposed.XSharedPreferences;

import ru.welbelix.mapstweaks.XposedMod;

@SuppressLint("ApplySharedPref")
public class LocalPrefs implements PrefsBackend
{
	/**
	 * Always true, so Prefs.findAvailable can always settle on this backend when it gets to it.
	 */
	@Override
	public boolean isAvailable()
	{
		return true;
	}
	
	@Override
	public boolean probe(Context ctx)
	{
		// Builds a path only and changes no state; Prefs.initBackends ignores the returned
		// boolean.
		String path = new XSharedPreferences(XposedMod.class.getPackage().getName(), "main_prefs")
				.getFile()
				.getAbsolutePath();
		
		// True only for a path under /data/misc/; any other location gives false.
		return path.startsWith("/data/misc/");
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public int readInt(Context ctx, String key, int defaultValue)
	{
		try
		{
			// Any exception from opening or reading the file returns defaultValue.
			return ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE).getInt(key, defaultValue);
		}
		catch (Exception error)
		{
			return defaultValue;
		}
	}
	
	@Override
	public boolean readBooleanDirect(Context ctx, String key, boolean defaultValue)
	{
		// A new XSharedPreferences per call loads the file again, so each read sees what was on
		// disk at that moment.
		return new XSharedPreferences(XposedMod.class.getPackage().getName(), "main_prefs")
				.getBoolean(key, defaultValue);
	}
	
	@Override
	public int readIntDirect(Context context, String key, int defaultValue)
	{
		return new XSharedPreferences(XposedMod.class.getPackage().getName(), "main_prefs").getInt(key, defaultValue);
	}
	
	@Override
	public long readLongDirect(Context ctx, String key, long defaultValue)
	{
		return new XSharedPreferences(XposedMod.class.getPackage().getName(), "main_prefs")
				.getLong(key, defaultValue);
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void writeBoolean(Context ctx, String key, boolean value)
	{
		try
		{
			SharedPreferences pref = ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE);
			// commit writes synchronously before returning; its boolean result is not checked, and
			// exceptions are dropped.
			pref.edit().putBoolean(key, value).commit();
		}
		catch (Exception error) {}
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void writeInt(Context ctx, String key, int value)
	{
		try
		{
			SharedPreferences pref = ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE);
			pref.edit().putInt(key, value).commit();
		}
		catch (Exception error) {}
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void writeLong(Context ctx, String key, long value)
	{
		try
		{
			SharedPreferences pref = ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE);
			pref.edit().putLong(key, value).commit();
		}
		catch (Exception error) {}
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public boolean readBoolean(Context ctx, String key, boolean defaultValue)
	{
		// answer starts as the default, so if the file cannot be opened the caller still gets
		// defaultValue.
		boolean answer = defaultValue;
		try
		{
			SharedPreferences pref = ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE);
			answer = pref.getBoolean(key, defaultValue);
		}
		catch (Exception error) {}
		return answer;
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public long readLong(Context ctx, String key, long defaultValue)
	{
		long answer = defaultValue;
		try
		{
			SharedPreferences pref = ctx.getSharedPreferences("main_prefs", Context.MODE_WORLD_READABLE);
			answer = pref.getLong(key, defaultValue);
		}
		catch (Exception error) {}
		return answer;
	}
}
