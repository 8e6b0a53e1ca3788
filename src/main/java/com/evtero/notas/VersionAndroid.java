package com.evtero.notas;

import android.os.Build;

public class VersionAndroid {
   // Versiones de android
   private static int sdkVersion;

   static {
      try {
         sdkVersion=Integer.parseInt(Build.VERSION.SDK);
      }
      catch (Exception e) {}
   };
   

// Comprueba versión mayor de android 2.2
   public static boolean isAndroid22() {
      return (sdkVersion>=Build.VERSION_CODES.FROYO);
   }

   // Comprueba versión mayor de android 2.3
   public static boolean isAndroid23() {
      return (sdkVersion>=Build.VERSION_CODES.GINGERBREAD);
   }

   /**
    * True from API 11 on.
    */
   public static boolean isAndroid30() {
      return (sdkVersion>=Build.VERSION_CODES.HONEYCOMB);
   }
}
