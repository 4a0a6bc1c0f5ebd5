/*
 * Counts down once a second on a Timer thread and sends each step to a Handler, with a localized
 * wait text built from the current count in message.obj. The count is decremented before it is
 * tested, so starting from 60 gives START at 59, CONTINUE from 58 down to 2, and END at 1, when
 * the timer cancels itself.
 */
package com.pingan.pavoipphone.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pingan.pavoipphone.R;

import java.util.Timer;
import java.util.TimerTask;

public class YanZhengMaTimerTask {
    public final static int VERIFY_GET_TIMER_START = 600;
    public final static int VERIFY_GET_TIMER_CONTINUE = 601;
    public final static int VERIFY_GET_TIMER_END = 602;

    private Context context;
    private Handler handler;
    private int count;

    public YanZhengMaTimerTask(Context context, Handler handler, int count) {
        this.context = context;
        this.handler = handler;
        this.count = count;
    }

    /**
     * A Timer cannot be scheduled again once cancelled, so each countdown needs a new instance
     * after endTask or after END.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        public void run() {
            Message message = handler.obtainMessage();
            count--;
            if (count == 59) {
                message.what = VERIFY_GET_TIMER_START;
            } else if (count == 1) {
                timer.cancel();
                message.what = VERIFY_GET_TIMER_END;
            } else {
                message.what = VERIFY_GET_TIMER_CONTINUE;
            }
            message.obj = context.getResources().getString(
                    R.string.wait_verify_get, count);
            handler.sendMessage(message);
        }
    };

    public void startTask() {
        // The first tick fires immediately, then one every 1000 ms.
        timer.schedule(task, 0, 1000);
    }

    public void endTask() {
        timer.cancel();
    }
}
