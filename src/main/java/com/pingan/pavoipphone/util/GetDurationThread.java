/*
 * Runs on a background thread to fetch the current account's business info over HTTP and report it
 * to a Handler: MSG_DURATION_INFO with a DurationInfo in obj on success, and
 * MSG_DURATION_EXCEPTION when the result code is not 1, the call returns null, or anything throws.
 * Context and Handler are held through weak references, so a context gone before the work starts
 * ends the thread silently and a handler gone later means the message is dropped. On success the
 * total duration is also cached in shared preferences under the account name followed by
 * "remain_duration".
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.UserBusinessResult;
import com.pingan.pavoipphone.model.DurationInfo;

import java.lang.ref.WeakReference;

public class GetDurationThread extends Thread {

    public static final int MSG_DURATION_INFO = 7000;
    public static final int MSG_DURATION_EXCEPTION = 7001;
    private WeakReference<Context> contextRef = null;
    private WeakReference<Handler> handlerRef = null;

    public GetDurationThread(Context c, Handler h) {
        this.contextRef = new WeakReference<Context>(c);
        this.handlerRef = new WeakReference<Handler>(h);
    }

    @Override
    public void run() {
        Handler h;

        try {
            Context c = contextRef.get();
// Returns without sending anything, so the handler gets no message at all in this case.
if(c==null)
    return;
            String uid = AccountKeeper.getUid(c);
            UserBusinessResult bisResult = HTTPInterface.getInstance().getUserBusiness(uid);
            if(bisResult!=null){
                h = handlerRef.get();
                if ( h!=null){
                    // Any code other than 1 is reported as an exception message and nothing is
                    // cached.
                    if (bisResult.getResult() != 1) {
                        Message msg = new Message();
                        msg.what = MSG_DURATION_EXCEPTION;
                        h.sendMessage(msg);
                        return;
                    }
                    LogUtils.log("#######DurationInfo: freeDuration "+bisResult.getFreeDuation());

                    Message msg = Message.obtain();
                    msg.what = MSG_DURATION_INFO;
                    DurationInfo info = new DurationInfo(bisResult);
                    msg.obj = info;
                    System.out.println("获取的剩余时长--"+info.getTotalDuration());
                    // 缓存剩余免费时长
                    SharePreferenceUtil.setValue(c, AccountKeeper.getAccount(c)+"remain_duration", info.getTotalDuration());
                    h.sendMessage(msg);
                }

                // Returns after a non-null result, even if the handler was gone; only a null
                // result or an exception reaches the fallback below.
                return;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("get duration thread exception");
        }
        h = handlerRef.get();
        if ( h!=null){
            Message msg = new Message();
            msg.what = MSG_DURATION_EXCEPTION;
            h.sendMessage(msg);
        }

    }
}
