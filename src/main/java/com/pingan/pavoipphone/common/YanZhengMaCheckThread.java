/*
 * Checks a password-reset verification code for a phone number on a background thread and sends
 * one Message with the outcome to the Handler. A server result of 1 maps to VERYFY_CODE_SUCESS,
 * 502 or 101 map to VERYFY_CODE_ERROR, and any other value maps to VERYFY_CODE_FAIL. Any
 * exception, including one from a null result, maps to TIME_OUT.
 */
package com.pingan.pavoipphone.common;

import android.os.Handler;
import android.os.Message;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.BaseResult;

public class YanZhengMaCheckThread extends Thread {

    public final static int VERYFY_CODE_SUCESS = 20;
    public final static int VERYFY_CODE_FAIL = 21;
    public final static int VERYFY_CODE_ERROR = 22;
    public final static int TIME_OUT = 63;

    private String phone;
    private String verify_code;
    private Handler handler;

    public YanZhengMaCheckThread(String phone, String verify_code,
            Handler handler) {
        this.phone = phone;
        this.verify_code = verify_code;
        this.handler = handler;
    }

    public void run() {
        Message msg = Message.obtain();
        try {
            BaseResult result = HTTPInterface.getInstance().checkResetPwdCode(
                    phone, verify_code);
            if(result.getResult()==1) {
                msg.what = VERYFY_CODE_SUCESS;
            }else if(result.getResult() == 502||result.getResult() == 101){
                msg.what = VERYFY_CODE_ERROR;
            }else{
                msg.what = VERYFY_CODE_FAIL;
            }
        } catch (Exception e) {
            msg.what = TIME_OUT;
            e.printStackTrace();
        }
        handler.sendMessage(msg);
    }
}
