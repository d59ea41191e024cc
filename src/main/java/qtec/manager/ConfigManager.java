/*
 * Keeps app settings in one private SharedPreferences file behind a lazily created shared
 * instance. Values go in through set, which picks a typed put from the runtime type and commits at
 * once, and come back through typed get overloads. A key is either a plain string or the text of a
 * string resource, resolved through the stored Context.
 */
package qtec.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
	
	private static final String PREFS_NAME = "QtecDaeguAll";
	
	private static ConfigManager mThis = null;
	
	SharedPreferences mPref;
	
	Context mContext;
	
	/**
	 * The first call builds the instance from its context and opens the file; later calls return
	 * that same instance and ignore the context they pass.
	 */
	public static ConfigManager getInstance(Context context)
	{
		if(mThis == null)
		{
			mThis = new ConfigManager(context);
			mThis.init();
		}
		return mThis;
	}
	
	/**
	 * Leaves mPref unset; only getInstance calls init, which every set and get relies on.
	 */
	public ConfigManager(Context context)
	{
		this.mContext = context;
	}
	
	private void init()
	{
		mPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * A value must be read back with the getter of its stored type: set(id, 5) stores an int that
	 * get(id, 0) returns, while a Double or String value is stored as its toString text.
	 */
	public void set(int resId, Object val)
	{
		SharedPreferences.Editor edit = mPref.edit();

		if(val instanceof Integer) edit.putInt(getKey(resId), (int)val);
		else if(val instanceof Long) edit.putLong(getKey(resId), (long)val);
		else if(val instanceof Boolean) edit.putBoolean(getKey(resId), (boolean)val);
		else if(val instanceof Float) edit.putFloat(getKey(resId), (float)val);
		else edit.putString(getKey(resId), val.toString());

		// commit writes to storage before returning, so a get right after sees the new value.
		edit.commit();
	}

	public void set(String strKey, Object val)
	{
		SharedPreferences.Editor edit = mPref.edit();

		if(val instanceof Integer) edit.putInt(strKey, (int)val);
		else if(val instanceof Long) edit.putLong(strKey, (long)val);
		else if(val instanceof Boolean) edit.putBoolean(strKey, (boolean)val);
		else if(val instanceof Float) edit.putFloat(strKey, (float)val);
		else edit.putString(strKey, val.toString());

		edit.commit();
	}

	public void get(String strKey, Object val)
	{
		SharedPreferences.Editor edit = mPref.edit();

		if(val instanceof Integer) edit.putInt(strKey, (int)val);
		else if(val instanceof Long) edit.putLong(strKey, (long)val);
		else if(val instanceof Boolean) edit.putBoolean(strKey, (boolean)val);
		else if(val instanceof Float) edit.putFloat(strKey, (float)val);
		else edit.putString(strKey, val.toString());

		edit.commit();
	}
	public boolean get(int resId, boolean defValue)
	{
		return mPref.getBoolean(getKey(resId), defValue);
	}

	public int get(int resId, int defValue)
	{
		return mPref.getInt(getKey(resId), defValue);
	}
	
	public float get(int resId, float defValue)
	{
		return mPref.getFloat(getKey(resId), defValue);
	}
	
	public String get(int resId, String defValue)
	{
		return mPref.getString(getKey(resId), defValue);
	}
	
	public long get(int resId, long defValue)
	{
		return mPref.getLong(getKey(resId), defValue);
	}
	
	/**
	 * Two resource ids whose strings are equal name the same entry.
	 */
	private String getKey(int resId)
	{
		return mContext.getString(resId);
	}

	public boolean get(String strKey, boolean defValue)
	{
		return mPref.getBoolean(strKey, defValue);
	}

	public int get(String strKey, int defValue)
	{
		return mPref.getInt(strKey, defValue);
	}
}
