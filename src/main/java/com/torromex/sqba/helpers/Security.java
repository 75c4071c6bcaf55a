package com.torromex.sqba.helpers;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by Play with the app's RSA key.
 */
public final class Security
{
  
  private static final String TAG = "Security";
  private static final String KEY_FACTORY_ALGORITHM = "RSA";
  private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
  
  private Security()
  {
    @SuppressWarnings("unused")
    AssertionError ex = new AssertionError("Don't create Security object");
  }
  
  /**
   * @param base64PublicKey the app's public key, base64 of its X.509 encoding
   * @param signedData the purchase data JSON exactly as Play returned it
   * @param signature base64 of the SHA1withRSA signature over signedData
   * @return true only when every argument is given and the signature verifies
   */
  public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
  {
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
    {
      Log.e(TAG, "Purchase verification failed: missing data.");
      return false;
    }
    
    try
    {
      byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
      PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
      Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
      sig.initVerify(key);
      sig.update(signedData.getBytes("UTF-8"));
      if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
      {
        Log.e(TAG, "Signature verification failed.");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      // A key or signature that is not valid base64 or not a valid RSA key lands here.
      Log.e(TAG, "Purchase verification failed.", e);
      return false;
    }
  }
}
