/*
 * Static helper that copies a raw resource into a file, 1024 bytes at a time.
 */
package com.torromex.sqba.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper
{
  
  private FileHelper()
  {
    @SuppressWarnings("unused")
    AssertionError ex = new AssertionError("Don't create FileHelper object");
  }
  
  /**
   * Copies the raw resource resId into the file to, replacing what it held.
   */
  public static void CopyFileFromResources(int resId, File to, Context context) throws IOException
  {
    InputStream is = context.getResources().openRawResource(resId);
    // Opening the stream truncates an existing file, so its old content is gone even if the copy
    // then fails.
    OutputStream os = new FileOutputStream(to);
    try
    {
      byte[] buf = new byte[1024];
      int len;
      while ((len = is.read(buf)) != -1)
      {
        // Only len bytes are written, so a short last read is not padded.
        os.write(buf, 0, len);
      }
    }
    finally
    {
      is.close();
      os.close();
    }
  }
}
