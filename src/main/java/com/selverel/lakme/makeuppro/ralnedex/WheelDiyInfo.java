/*
 * Holds sixteen slot ids as a single app-wide instance saved as JSON in shared preferences.
 * getInstance loads the saved copy on first use and falls back to the built-in ids when nothing is
 * stored. save writes the whole object back under one key.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selverel.lakme.makeuppro.R;
import com.selverel.utils.AppContext;

public class WheelDiyInfo {
  private static WheelDiyInfo instance = null;
  private static String PREFS_KEY     = "mfe_dvm_wheel_diy_info";

  public static WheelDiyInfo getInstance() {
    if (instance == null) {
      instance = load();
      if (instance == null) {
        instance = new WheelDiyInfo();
      }
    }

    return instance;
  }

  /**
   * Default ids, used when no saved copy exists or a field is absent from it.
   */
  public int slot1Id  = 321;
  public int slot2Id  = 169;
  public int slot3Id  = 170;
  public int slot4Id  = 171;
  public int slot5Id  = 172;
  public int slot6Id  = 173;
  public int slot7Id  = 174;
  public int slot8Id  = 175;
  public int slot9Id  = 176;
  public int slot10Id = 177;
  public int slot11Id = 178;
  public int slot12Id = 179;
  public int slot13Id = 180;
  public int slot14Id = 181;
  public int slot15Id = 320;
  public int slot16Id = 322;

  public WheelDiyInfo() {
  }

  public void save() {
    SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
        AppContext.getContext().getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();

    Gson gson = new Gson();
    String toJson = gson.toJson(this);

    edit.putString(WheelDiyInfo.PREFS_KEY, toJson);
    // commit writes synchronously before returning.
    edit.commit();
  }

  /**
   * Returns null when the key is absent or empty, so getInstance builds a fresh default object.
   * Gson creates the object through the no-argument constructor, so fields missing from the JSON
   * keep their initial values.
   */
  public static WheelDiyInfo load() {
    Gson gson = new Gson();
    SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
        AppContext.getContext().getString(R.string.preference_file_key_user_info), Context.MODE_PRIVATE);

    String data = prefs.getString(WheelDiyInfo.PREFS_KEY, "");

    WheelDiyInfo result = null;
    if (!data.isEmpty()) {
      result = gson.fromJson(data, WheelDiyInfo.class);
    }
    return result;
  }
}
