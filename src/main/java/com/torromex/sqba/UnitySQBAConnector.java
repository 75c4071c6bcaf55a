/*
 * Static entry points that Unity's C# side calls by name, each forwarding to SQBAManager and
 * reporting results back through UnityPlayer.UnitySendMessage to the UnitySQBAPlugin GameObject.
 * Init must run first: it creates the single connector instance, whose constructor hands it to
 * SQBAManager, and isInitialized then needs the player and activity stored later through
 * setConnectorData. Every public call checks isInitialized first and otherwise logs and returns
 * without contacting Unity. Results travel as strings, mostly JSON such as {"error": message} on
 * failure, while the two path calls send a plain path on success.
 */
package com.torromex.sqba;

import android.app.Activity;
import android.util.Log;

import com.torromex.sqba.exception.SQBANotInitializedException;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2>Класс UnitySQBAConnector</h2>
 *
 * Отвечает за обеспечение работы связи на стороне Java и сторона Unity
 *
 */
public final class UnitySQBAConnector
{
  
  private static final String TAG = "UnitySQBAConnector";
  
  /**
   * Объект класса
   */
  private static UnitySQBAConnector _mInstance = null;
  
  /**
   * Объект плеера
   */
  private UnityPlayer mUnityPlayer = null;
  /**
   * Активити
   */
  private Activity mActivity = null;

  /**
   * Название GameObject в Unity
   */
  private static final String SQBA_GO_NAME = "UnitySQBAPlugin";
  
  /**
   * File names passed to SQBAManager.getPathByFileName, the first by GetDefaultPath and the second
   * by GetLevelPath.
   */
  private static final String CONFIGURATION_FILE_NAME = "configuration";
  private static final String LEVELS_FILE_NAME = "levels";
  
  /**
   * True only when Init has created the instance and setConnectorData has stored both a
   * UnityPlayer and an activity. A player without an activity still counts as not initialized, so
   * every public call and every message to Unity is dropped in that state.
   */
  private static boolean isInitialized()
  {
    return !(_mInstance == null || _mInstance.mUnityPlayer == null || _mInstance.mActivity == null);
  }
  
  /**
   * Функция инициализации коннектора
   */
  public static void Init()
  {
    // A second Init, e.g. from a game activity created anew, only takes SQBAManager's current
    // player and activity.
    if ( _mInstance != null )
    {
      SQBAManager.initializeConnector(_mInstance);
    }
    else
    {
      // не допускаем повторный вызов
      Log.i(TAG, "Start Initializing");

      _mInstance = new UnitySQBAConnector();
      try
      {
        // RegisterForPushes repeats the isInitialized check, so push registration from here only
        // goes through if the player and activity are already stored at this point; otherwise it
        // logs an error and returns.
        if (SQBAManager.isAlreadyRegisterPushes())
        {
          RegisterForPushes();
        }
      }
      catch (SQBANotInitializedException e)
      {
        // The instance is already assigned when this is reached, so later Init calls take the
        // first branch and never retry this push check.
        e.printStackTrace();
      }
    }
  }
  
  public static void GetDefaultPath()
  {
    if (!isInitialized())
    {
      Log.w(TAG, "Can't call 'GetPathToFile'. Call 'Init' first.");
      return;
    }
    
    // The path is sent to Unity as a plain string, not JSON; a failure as {"error": ...}.
    SQBAManager.getPathByFileName(CONFIGURATION_FILE_NAME, new AnswerBlock<String>()
    {
      public void onSuccess(String success)
      {
        UnitySendMessage("OnDefaultPathComming", success);
      }
      public void onFail(Exception e)
      {
        try
        {
          JSONObject jObject = new JSONObject();
          jObject.put("error", e.getMessage());
          UnitySendMessage("OnDefaultPathFail", jObject.toString());
        }
        catch (JSONException e1)
        {
          Log.e(TAG, "GetDefaultPath exception", e1);
        }
      }
    });
  }
  
  public static void GetLevelPath()
  {
    if (!isInitialized())
    {
      Log.w(TAG, "Can't call 'GetPathToFile'. Call 'Init' first.");
      return;
    }

    // Same flow as GetDefaultPath, but for the levels file, answering through OnLevelPathComming
    // or OnLevelPathFail.
    SQBAManager.getPathByFileName(LEVELS_FILE_NAME, new AnswerBlock<String>()
    {
      public void onSuccess(String success)
      {
        UnitySendMessage("OnLevelPathComming", success);
      }
      public void onFail(Exception e)
      {
        try
        {
          JSONObject jObject = new JSONObject();
          jObject.put("error", e.getMessage());
          UnitySendMessage("OnLevelPathFail", jObject.toString());
        }
        catch (JSONException e1)
        {
          Log.e(TAG, "GetLevelPath exception", e1);
        }
      }
    });
  }

  /**
   * Функция получения всех цен к игре, на основе id внутриигровых покупок
   */
  public static void GetItemsPrice(String packsS)
  {
    if(!isInitialized())
    {
      Log.w(TAG, "Can't get items price. Call 'Init' first.");
      return;
    }

    ArrayList<String> packsList = new ArrayList<String>();
    try
    {
      // packsS must be a JSON array of product ids. For example, ["coins_10","gems_5"] becomes a
      // two-element list, and "[]" gives an empty list that is still passed on.
      JSONArray packsArray = new JSONArray(packsS);
      for (int i = 0, arrayLength = packsArray.length(); i < arrayLength; i++)
      {
        packsList.add(packsArray.getString(i));
      }
    }
    catch (JSONException e1)
    {
      // A parse failure sends the exception text as it is, not wrapped in JSON, and skips the
      // price request.
      UnitySendMessage("OnPricesGetFail", e1.getMessage());
      return;
    }

    for (String pack : packsList)
    {
      Log.i("!!!!!", pack);
    }
    // The price lookup receives the player's context, not the stored activity.
    SQBAManager.getItemsPrice(packsList, _mInstance.mUnityPlayer.getContext(), new AnswerBlock<ArrayList<PurshaseItem>>()
    {
      public void onSuccess(ArrayList<PurshaseItem> success)
      {
        try
        {
          JSONObject jPrices = new JSONObject();

          // Null entries are skipped, and when two items share a SKU the later put overwrites the
          // earlier one. Unity therefore receives {"prices": {sku: price, ...}} with one price per
          // SKU.
          for (PurshaseItem assetPack : success)
          {
            if (assetPack != null)
            {
              jPrices.put(assetPack.getSku(), assetPack.getPrice());
            }
          }

          JSONObject jObject = new JSONObject();
          jObject.put("prices", jPrices);
          UnitySendMessage("OnPricesGetSuccess", jObject.toString());
        }
        catch (JSONException e)
        {
          Log.e(TAG, "GetItemsPrice exception", e);
        }
      }

      public void onFail(Exception e)
      {
        try
        {
          JSONObject jObject = new JSONObject();
          jObject.put("error", e.getMessage());
          UnitySendMessage("OnPricesGetFail", jObject.toString());
        }
        catch (JSONException e1)
        {
          Log.e(TAG, "GetItemsPrice exception", e1);
        }
      }
    });
  }

  /**
   *  Покупка внутриигровых итемов
   *  @param inappId {string} - строка с id покупки
   */
  public static void BuyInApp(final String inappId)
  {
    if(!isInitialized())
    {
      Log.w(TAG, "Can't buy item. Call 'Init' first.");
      return;
    }

    try
    {
      Log.i(TAG, String.format("InappId: %s", inappId));
      // inappId is final because each callback captures it. Every outcome echoes it as "iap" so
      // Unity can tell which purchase the answer belongs to.
      SQBAManager.buyInApp(inappId, _mInstance.mActivity, new CancelableAnswerBlock<String>()
      {
        @Override
        public void onSuccess(String success)
        {
          try
          {
            JSONObject jObject = new JSONObject();
            jObject.put("iap", inappId);
            UnitySendMessage("OnPurshareSuccess", jObject.toString());
          }
          catch (JSONException e)
          {
            Log.e(TAG, "Buy Success, but json generated with error.", e);
          }
        }

        // A user cancellation gets its own message, separate from OnPurshareFailed, and carries no
        // error text.
        @Override
        public void onCancel(Exception e)
        {
          try
          {
            JSONObject jObject = new JSONObject();
            jObject.put("iap", inappId);
            UnitySendMessage("OnPurshareCanceled", jObject.toString());
          }
          catch (JSONException e1)
          {
            Log.e(TAG, "Buy canceled, but json generated with error.", e1);
          }
        }

        @Override
        public void onFail(Exception e)
        {
          try
          {
            JSONObject jObject = new JSONObject();
            jObject.put("iap", inappId);
            jObject.put("error", e.getMessage());
            UnitySendMessage("OnPurshareFailed", jObject.toString());
          }
          catch (JSONException e1)
          {
            Log.e(TAG, "Buy is failed, but json generated with error.", e1);
          }
        }
      });
    }
    catch (SQBANotInitializedException e1)
    {
      // This path sends the exception message as plain text, unlike the JSON that onFail sends
      // under the same method name.
      UnitySendMessage("OnPurshareFailed", e1.getMessage());
    }
  }

  public static void SendMailMessage(String mailAddress, String topic, String body)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'SendMailMessage' method. Call 'Init' first.");
      return;
    }

    try
    {
      SQBAManager.sendMailMessage(mailAddress, topic, body);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void RegisterForPushes()
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'RegisterForPushes' mehod. Call 'Init' first.");
      return;
    }

    try
    {
      // The token arrives in Unity as {"token": value}. onFail is empty, so a failed registration
      // sends nothing to Unity.
      SQBAManager.registerForPushes(new AnswerBlock<String>()
      {
        @Override
        public void onSuccess(String success)
        {
          JSONObject jsonObject = new JSONObject();
          try
          {
            jsonObject.put("token", success);
            UnitySendMessage("OnTokenUpdate", jsonObject.toString());
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
        }

        @Override
        public void onFail(Exception e){}
      });
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void OpenRateWindow(String appId)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'OpenRateWindow' method. Call 'Init' first.");
      return;
    }

    try
    {
      SQBAManager.openRateWindow(appId);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void ShowSystemAlert(String title, String message)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'ShowSystemAlert' method. Call 'Init' first.");
      return;
    }

    try
    {
      SQBAManager.showSystemAlert(title, message);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void CloseApplicationRequest(String title, String message, String okButtonMessage, String cancelButtonMessage)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'CloseApplicationRequest' method. Call 'Init' first.");
      return;
    }

    try
    {
      SQBAManager.closeApplicationRequest(title, message, okButtonMessage, cancelButtonMessage);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void AddLocalNotification(int id, int addIntervalTime, String text, String title, String ticker, int repeatInterval)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'AddLocalNotification' method. Call 'Init' first.");
      return;
    }

    try
    {
      SQBAManager.AddLocalNotifications(id, addIntervalTime, text, title, ticker, repeatInterval);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  public static void RemoveAllLocalNotifications(String ids)
  {
    if (!isInitialized())
    {
      Log.e(TAG, "Can't call 'RemoveAllLocalNotifications' method. Call 'Init' first.");
      return;
    }

    try
    {
      // Starts empty so that text which isn't a JSON array still leads to a call with no ids.
      int[] resultArray = new int[0];
      try
      {
        JSONArray array = new JSONArray(ids);
        resultArray = new int[array.length()];
        for (int i = 0; i < resultArray.length; i++)
        {
          // If an element can't be read as an int, the loop stops with the array already sized and
          // partly filled. For example, [3, "x"] is passed on as {3, 0}.
          resultArray[i] = array.getInt(i);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }

      // Runs even after a parse error, with whatever resultArray holds at that point.
      SQBAManager.removeAllLocalNotifications(resultArray);
    }
    catch (SQBANotInitializedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Отправка сообщения в Unity
   * @param methodName - метод для вызова
   * @param message - message в этом методе
   */
  private static void UnitySendMessage(String methodName, String message)
  {
    // Messages are dropped without a log whenever isInitialized is false.
    if (isInitialized())
    {
      // SQBA_GO_NAME must match the name of a GameObject in the running Unity scene, and
      // methodName must match a method on a script attached to it.
      UnityPlayer.UnitySendMessage(SQBA_GO_NAME, methodName, message);
    }
  }
  
  /**
   * Приватный конструктор
   */
  private UnitySQBAConnector()
  {
    // Runs while Init is still assigning _mInstance, so anything this call reaches sees _mInstance
    // as null.
    SQBAManager.initializeConnector(this);
  }

  /**
   * Package-private, so it can only be called from inside com.torromex.sqba. The player is typed
   * as Object and checked here, and mActivity is stored only together with a valid UnityPlayer.
   */
  void setConnectorData(Object unityPlayer, Activity activity)
  {
    // A null or non-UnityPlayer argument only logs; the previously stored player and activity stay
    // as they were.
    if(unityPlayer == null)
    {
      Log.w(TAG, "UnityPlayer Object is Null. Can't send message to Unity.");
      Log.w(TAG, "Initialize error.");
    }
    else if(unityPlayer instanceof UnityPlayer)
    {
      mUnityPlayer = (UnityPlayer)unityPlayer;

      Log.i(TAG, "We can send message to Unity.");
      Log.i(TAG, "Initialization success.");
      // A null activity also leaves any earlier mActivity in place, so isInitialized stays false
      // only if no activity was ever set.
      if(activity == null)
      {
        Log.w(TAG, "Setuped activity is null. Can't buy items");
      }
      else
      {
        mActivity = activity;
      }
    }
    else
    {
      Log.w(TAG, "Can't cast object to UnityPlayer. Can't send messages to unity");
      Log.w(TAG, "Initialize error.");
    }
  }
}
