/*
 * Static wrappers that write, read, test and remove string entries in a private SharedPreferences
 * file, chosen by prefName on each call. Each method opens the file through the given context and
 * skips the work when getSharedPreferences returns null.
 */
package com.torromex.sqba.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesHelper
{
  
  private static final String TAG = "SharedPreferencesHelper";
  
  /**
   * The private constructor keeps this static-only helper from being instantiated outside the
   * class.
   */
  private SharedPreferencesHelper()
  {
    @SuppressWarnings("unused")
    AssertionError ex = new AssertionError("Don't create SharedPreferencesHelper object");
  }
  
  public static boolean putString(String key, String value, Context context, String prefName)
  {
    boolean ret = false;
    SharedPreferences settings;
    settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    
    if(settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(key, value);
      // commit writes synchronously and its result is ignored. The method therefore returns true
      // whenever the file could be opened, even if the write itself failed.
      editor.commit();
      
      ret = true;
    }
    
    return(ret);
  }
  
  public static boolean containsValue(String key, Context context, String prefName)
  {
    boolean ret = false;
    SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    
    if(settings != null)
    {
      // False both when the key is absent and when the file couldn't be opened.
      ret = settings.contains(key);
    }
    
    return(ret);
  }
  
  public static void removeValue(String key, Context context, String prefName)
  {
    SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    
    if(settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      editor.remove(key);
      // Removing a key that isn't present leaves the file unchanged.
      editor.commit();
    }
  }
  
  public static String getString(String key, String def, Context context, String prefName)
  {
    String ret = null;
    SharedPreferences settings;
    settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    
    if(settings != null)
    {
      // def comes back when the key is absent. Null is returned without a read only when the file
      // couldn't be opened.
      ret = settings.getString(key, def);
    }
    
    return(ret);
  }
}
