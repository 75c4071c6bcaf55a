/*
 * Static helpers: a null-or-empty test, and reading a whole file as UTF-8 into a JSONObject.
 */
package com.torromex.sqba.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringHelper
{
  
  private StringHelper()
  {
    @SuppressWarnings("unused")
    AssertionError ex = new AssertionError("Don't create StringHelper object");
  }
  
  public static boolean isNullOrEmpty(String value)
  {
    // A blank string such as " " is not empty and gives false.
    return value == null || value.isEmpty();
  }
  
  public static JSONObject toJsonObject(File jsonFile) throws IOException, JSONException
  {
    InputStream is = new FileInputStream(jsonFile);
    try
    {
      byte[] data = new byte[(int) jsonFile.length()];
      int read = 0;
      // read may return fewer bytes than asked for, so it loops; if the file shrank, -1 stops the
      // loop and only the bytes read are parsed.
      while (read < data.length)
      {
        int len = is.read(data, read, data.length - read);
        if (len == -1)
          break;
        read += len;
      }
      return new JSONObject(new String(data, 0, read, "UTF-8"));
    }
    finally
    {
      is.close();
    }
  }
}
