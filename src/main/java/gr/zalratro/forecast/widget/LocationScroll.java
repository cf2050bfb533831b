/*
 * A vertical scroll container that also claims two gestures of its own. A downward pull while at
 * the top drags the activity's root view and can start a refresh. A horizontal swipe slides the
 * root and can switch location through the owner. onInterceptTouchEvent records the down point and
 * picks which gesture to claim, and onTouchEvent then moves the root until the finger lifts; the
 * pull and swipe flags carry that choice between the two.
 */
package gr.zalratro.forecast.widget;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.SeekBar;

final class LocationScroll extends ScrollView {
    final MainActivity owner;
    final int slop;
    /**
     * Touch-down coordinates; later moves measure their offsets from these.
     */
    float downX, downY;
    boolean pull, swipe;
    /**
     * Set at touch-down so swipes never start over a child that scrolls or drags sideways.
     */
    boolean horizontalChild;
    LocationScroll(MainActivity activity){super(activity);owner=activity;slop=ViewConfiguration.get(activity).getScaledTouchSlop();setOverScrollMode(OVER_SCROLL_NEVER);}
    // True if the point hits a view that handles horizontal gestures itself.
    boolean horizontal(View v,float x,float y){if(v instanceof HorizontalScrollView || v instanceof SeekBar || v instanceof WeatherMap || v instanceof InsightCarousel || v instanceof ActivityCarousel) return true; if(!(v instanceof ViewGroup)) return false;ViewGroup g=(ViewGroup)v;for(int i=g.getChildCount()-1;i>=0;i--){View c=g.getChildAt(i);float cx=x+g.getScrollX()-c.getLeft(),cy=y+g.getScrollY()-c.getTop();if(cx>=0&&cy>=0&&cx<c.getWidth()&&cy<c.getHeight()&&horizontal(c,cx,cy))return true;}return false;}

    @Override public void requestDisallowInterceptTouchEvent(boolean disallow){
        // During a pull, children cannot take the gesture back; otherwise they may block
        // interception only once scrolled down, so a top pull still reaches this view.
        if(pull)return;
        super.requestDisallowInterceptTouchEvent(disallow&&getScrollY()>0);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e){
        int a=e.getActionMasked();
        // Snaps the root back at once, so a new touch never starts mid-animation.
        if(a==MotionEvent.ACTION_DOWN){downX=e.getX();downY=e.getY();swipe=pull=false;horizontalChild=horizontal(this,downX,downY);owner.root.animate().cancel();owner.root.setTranslationY(0);owner.root.setTranslationX(0);owner.root.setAlpha(1f);}
        // With slop 8, a pull needs dy above 10.4 and above 1.2 times |dx|.
        if(a==MotionEvent.ACTION_MOVE){float dx=e.getX()-downX,dy=e.getY()-downY;if(getScrollY()==0&&dy>slop*1.3f&&dy>Math.abs(dx)*1.2f){pull=true;return true;}
            // With slop 8, a swipe needs |dx| above 16 and above 1.45 times |dy|.
            if(!horizontalChild&&!owner.pageAnimating&&Math.abs(dx)>slop*2&&Math.abs(dx)>Math.abs(dy)*1.45f){swipe=true;return true;}
            // At the top, a downward move still short of the pull check is not handed to the
            // scroll, which would claim it at one slop.
            if(getScrollY()==0&&dy>0&&dy<=slop*1.3f)return false;}
        return super.onInterceptTouchEvent(e);
    }

    @Override public boolean onTouchEvent(MotionEvent e){
        int a=e.getActionMasked();
        float dx=e.getX()-downX,dy=e.getY()-downY;
        if(pull){
            if(a==MotionEvent.ACTION_MOVE){
                // Dampened drag: dy 100 gives 42, capped at owner.dp(90).
                owner.root.setTranslationY(Math.min(owner.dp(90),Math.max(0,dy*.42f)));
                owner.setRefreshing(true);
                owner.status.setText(dy>owner.dp(64)?"\u0386\u03c6\u03b7\u03c3\u03b5 \u03b3\u03b9\u03b1 \u03b1\u03bd\u03b1\u03bd\u03ad\u03c9\u03c3\u03b7":"\u0391\u03bd\u03b1\u03bd\u03ad\u03c9\u03c3\u03b7");
            }
            if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){
                owner.root.animate().translationY(0).setDuration(170).start();
                if(a==MotionEvent.ACTION_UP&&dy>owner.dp(64)){owner.performRefresh();performHapticFeedback(HapticFeedbackConstants.CONFIRM);}
                // Leaves the indicator on while a load is still running.
                if(!owner.loading)owner.setRefreshing(false);
                pull=false;
            }
            return true;
        }
        if(swipe){
            // Alpha falls by 0.3 across a full-width drag, never below 0.7.
            if(a==MotionEvent.ACTION_MOVE){owner.root.setTranslationX(dx*.80f);owner.root.setAlpha(Math.max(.70f,1f-Math.abs(dx)/Math.max(1,getWidth())*.30f));}
            if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){
                if(a==MotionEvent.ACTION_UP&&Math.abs(dx)>owner.dp(48)){
                    // Dragging right steps to the previous location (-1), dragging left to the
                    // next (+1).
                    owner.root.setTranslationX(0);owner.root.setAlpha(1f);owner.swipeLocation(dx>0?-1:1);
                } else owner.root.animate().translationX(0).alpha(1f).setDuration(170).start();
                swipe=false;
            }
            return true;
        }
        return super.onTouchEvent(e);
    }
}
