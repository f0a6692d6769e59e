/*
 * Counts fixed-interval ticks: a java.util.Timer increments COUNT on its own thread and posts each
 * tick to a Handler created with the object, so listener callbacks run on the construction
 * thread's Looper. Each start resets the count and replaces any running timer. With a nonzero
 * total, the tick reaching it calls finish, stops the timer and, if autoKill is set, calls kill,
 * which nulls the listener and handler; a tick that then finds the handler null cancels its timer.
 */
package cn.nr19.u;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UTimer {
    private Timer timer;
    private Context ctx;
    private int TOTAL;
    private int COUNT;
    private List<Integer> ts = new ArrayList<>();
    private OnListener listener;
    public boolean autoKill;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==0){
                // E.g. total 3: ticks 1 and 2 call count, tick 3 calls finish instead; total 0
                // never finishes.
                if(TOTAL!=0&&TOTAL<=msg.arg1){
                    if(listener!=null)
                        listener.finish();
                    stop();
                    if(autoKill)
                        kill();
                }else{
                    if(listener!=null)
                        listener.count(COUNT);
                }
            }
            return false;
        }
    });
    public UTimer inin(Context cont){
        this.ctx = cont;
        return this;
    }
    public void setOnListener(OnListener listener){
        this.listener = listener;
    }
    public void start(int total,int t,OnListener listener){
        this.listener = listener;
        start(total,t);
    }
    public void start(int total,int t){
        TOTAL = total;
        COUNT = 0;
        stop();
        if(timer==null)
            timer = new Timer();
        // t is both the first delay and the period, in ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                COUNT++;
                Message message = new Message();
                message.what = 0x00;
                message.arg1 = COUNT;
                if(handler==null){
                    if(timer!=null)
                        timer.cancel();
                    return;
                }
                handler.sendMessage(message);
            }
        },t,t);
    }
    public void start(int t){
        try {
            // A t of 0 or less makes Timer.schedule throw, which is printed here.
            start(0, t);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void stop(){
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
    public void kill(){
        stop();
        timer = null;
        ts = null;
        listener = null;
        handler = null;
    }
    public interface OnListener{
        void count(int arg);
        void finish();
    }
    public float getCOUNT() {
        return COUNT;
    }
    public boolean isRunIng(){
        return timer!=null;
    }
}
