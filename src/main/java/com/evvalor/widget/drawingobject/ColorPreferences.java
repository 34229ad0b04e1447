/*
 * Maps drawing-mode numbers to a SharedPreferences key and a default colour resource.
 * getColorForMode returns the stored colour, else the resource default, and setColorForMode stores
 * a new one; modes without an entry have no key, read as 0 and ignore writes.
 */
package com.evvalor.widget.drawingobject;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvalor.widget.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ColorPreferences
{
   static class KeyAndDefaults
   {
      String key;
      int resourceId;

      KeyAndDefaults(String key, int resourceId)
      {
         this.key = key;
         this.resourceId = resourceId;
      }
   }

   public static final String PREF_FILE_NAME = "ToolColorsFile";
   public static final String PREFERRED_PATH_COLOR = "PREFERRED_PATH_COLOR";
   public static final String PREFERRED_SPOTLIGHT_COLOR = "PREFERRED_SPOTLIGHT_COLOR";
   public static final String PREFERRED_CIRCLE_COLOR = "PREFERRED_CIRCLE_COLOR";
   public static final String PREFERRED_LINE_COLOR = "PREFERRED_LINE_COLOR";
   public static final String PREFERRED_ARROW_COLOR = "PREFERRED_ARROW_COLOR";
   public static final String PREFERRED_RECTANGLE_COLOR = "PREFERRED_RECTANGLE_COLOR";
   public static final String PREFERRED_ANGLE_COLOR = "PREFERRED_ANGLE_COLOR";
   public static final String PREFERRED_TIMER_COLOR = "PREFERRED_TIMER_COLOR";
   public static final String PREFERRED_TEXT_COLOR = "PREFERRED_TEXT_COLOR";
   public static final String PREFERRED_PAN_COLOR = "PREFERRED_PAN_COLOR";

   /**
    * A LinkedHashMap, so iteration follows the order of the static block; addModeKey replaces any
    * entry already held for the same mode.
    */
   public static HashMap<Integer, KeyAndDefaults> sModeKeys;

   static
   {
      sModeKeys = new LinkedHashMap<Integer, KeyAndDefaults>();
      addModeKey(0, PREFERRED_PATH_COLOR, R.color.CEYellow);
      addModeKey(1, PREFERRED_CIRCLE_COLOR, R.color.CERed);
      addModeKey(2, PREFERRED_LINE_COLOR, R.color.CEGreen);
      // Modes 5 and 3 share one key, so setting the colour of either changes both.
      addModeKey(5, PREFERRED_ARROW_COLOR, R.color.CEWhite);
      addModeKey(3, PREFERRED_ARROW_COLOR, R.color.CEWhite);
      addModeKey(4, PREFERRED_RECTANGLE_COLOR, R.color.CEBlue);
      addModeKey(8, PREFERRED_ANGLE_COLOR, R.color.CEYellow);
      addModeKey(1000, PREFERRED_TIMER_COLOR, R.color.CERed);
      addModeKey(1001, PREFERRED_SPOTLIGHT_COLOR, R.color.CEWhite);
      addModeKey(7, PREFERRED_TEXT_COLOR, R.color.CEWhite);
      addModeKey(6, PREFERRED_PAN_COLOR, R.color.CEWhite);
   }

   public static void addModeKey(int mode, String preferenceKey, int defaultResourceId)
   {
      sModeKeys.put(mode, new KeyAndDefaults(preferenceKey, defaultResourceId));
   }

   public static String getModeKey(int mode)
   {
      KeyAndDefaults kad = sModeKeys.get(mode);
      return (kad != null) ? kad.key : null;
   }

   public static int getModeDefaultColor(Context context, int mode)
   {
      KeyAndDefaults kad = sModeKeys.get(mode);
      // An unmapped mode yields 0 rather than a resource colour.
      return (kad != null) ? context.getResources().getColor(kad.resourceId) : 0;
   }

   public static int getColorForMode(Context context, int mode)
   {
      String key = getModeKey(mode);
      int defaultColor = getModeDefaultColor(context, mode);
      // Without a key the default, 0 for an unmapped mode, is returned without reading
      // preferences.
      if (key != null)
      {
         SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
         defaultColor = prefs.getInt(key, defaultColor);
      }
      return defaultColor;
   }

   public static void setColorForMode(Context context, int mode, int color)
   {
      String key = getModeKey(mode);
      if (key != null)
      {
         SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
         SharedPreferences.Editor edit = prefs.edit();
         edit.putInt(key, color);
         // commit writes synchronously before returning.
         edit.commit();
      }
   }

}
