/*
 * Counts fixed-interval ticks and calls the listener directly on the java.util.Timer thread, with
 * no Handler, so callbacks touching views must switch threads themselves. Each start resets
 * curSize, cancels any previous schedule and fires the first tick immediately, then every nTimes
 * ms. A tick reports curSize before incrementing it, and a null listener stops the timer.
 */
package cn.nr19.u;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
定时器-用于计时的
 */

public class UTimerChildThread {
    private Timer timer;
    private int curSize;
    private int nMaxSize;
    private List<Integer> ts = new ArrayList<>();
    private OnListener listener;

    public UTimerChildThread(OnListener listener){
        this.listener = listener;
    }

    public void setOnListener(OnListener listener) {
        this.listener = listener;
    }

    public void start(int nMaxSize, final int nTimes){
        this.nMaxSize = nMaxSize;
        this.curSize = 0;
        stop();
        if(timer==null)
            timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(listener == null) stop();
                else {
                    listener.count(curSize);
                    // E.g. max 2: count(0), count(1), count(2) then finish; max 0 runs until stop.
                    if(UTimerChildThread.this.nMaxSize != 0 && UTimerChildThread.this.nMaxSize <= curSize){
                        stop();
                        if(listener != null){
                            listener.finish();
                        }
                    }
                }
                curSize++;
            }
        },0,nTimes);
    }
    public void start(int t){
        try {
            // Unbounded run; a t of 0 or less makes Timer.schedule throw, which is printed.
            start(0, t);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void start(int total, int t, OnListener listener){
        this.listener = listener;
        start(total, t);
    }
    public void stop(){
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface OnListener{
        void count(int i);
        void finish();
    }

    public float getTimes() {
        return curSize;
    }
    public boolean isRunIng(){
        return this.timer != null;
    }
}
