/*
 * Turns touch events on a view into swipe callbacks on a SwipeInterface. ACTION_DOWN records where
 * the finger started, and ACTION_UP measures the movement from that point: horizontal movement
 * over 100 pixels counts as a left or right swipe, otherwise vertical movement over 5 pixels
 * counts as an up or down swipe with the signed distance, and anything smaller counts as a tap.
 */
package com.evtero.notas;

import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private SwipeInterface activity;
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(SwipeInterface activity){
        this.activity = activity;
    }
    
    public void onRightToLeftSwipe(View v){
        activity.right2left(v);
    }

    public void onLeftToRightSwipe(View v){
        activity.left2right(v);
    }

    public void onTopToBottomSwipe(View v, int deltaY){
        activity.top2bottom(v, deltaY);
    }

    public void onBottomToTopSwipe(View v, int deltaY){
        activity.bottom2top(v, deltaY);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Consuming the down event is what makes the view deliver the matching ACTION_UP
                // to this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are start minus end, so positive means the finger moved left or up; down
                // at x 300 and up at x 150 gives 150, over 100, so right2left is called.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) { this.onLeftToRightSwipe(v); return true; }
                    if(deltaX > 0) { this.onRightToLeftSwipe(v); return true; }
                }
            
                // swipe vertical?
              	if(Math.abs(deltaY) > 5) {
              		// top or down
              		if(deltaY < 0) { 
              			int estoy = v.getScrollY();
              			int i = estoy - (int) deltaY; 
              			
              	        // deltaY is negative here; a finger going from y 200 to y 260 passes -60
              	        // to top2bottom.
              	        this.onTopToBottomSwipe(v, (int) deltaY); 
              	        // Vertical swipes return false so the view still gets the event for its
              	        // own handling.
              	        return false;
              		}
              		if(deltaY > 0) { 
              			int estoy = v.getScrollY();
              			int i = estoy - (int) deltaY; 

              	        this.onBottomToTopSwipe(v, (int) deltaY); 
              	        return false;
              		}
              	}
              	else {
              		//Pulsación
              		v.performClick();
                }
                
                break;
            }
        }
        return false;
    }

}
