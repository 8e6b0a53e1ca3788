/*
 * Callbacks for the four swipe directions; vertical swipes also receive a position.
 */
package com.evtero.notas;

import android.view.View;

public interface SwipeInterface {

   public void right2left(View v);
   public void left2right(View v);
   public void bottom2top(View v,int pos);
   public void top2bottom(View v,int pos);
}
