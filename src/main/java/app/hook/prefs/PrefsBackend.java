/*
 * Contract for a store of preferences keyed by string, with typed writes and typed reads that take
 * a default. The Direct reads are what Prefs uses after probing, and isAvailable reflects the last
 * probe for backends that record it.
 */
package app.hook.prefs;

import android.content.Context;

public interface PrefsBackend
{
	boolean isAvailable();
	
	/**
	 * Probes the backend and returns whether it can be used.
	 */
	boolean probe(Context ctx);
	
	void writeLong(Context context, String key, long value);
	void writeInt(Context context, String key, int value);
	void writeBoolean(Context context, String key, boolean value);
	
	long readLongDirect(Context context, String key, long defaultValue);
	int readInt(Context context, String key, int defaultValue);
	boolean readBooleanDirect(Context context, String key, boolean defaultValue);
	
	long readLong(Context context, String key, long defaultValue);
	int readIntDirect(Context context, String key, int defaultValue);
	boolean readBoolean(Context context, String key, boolean defaultValue);
}
