/*
 * Passes app requests to the SIPCore and VoiceCore singletons and keeps the XMPP session in step
 * with SIP. init must run first: it hands the context to both configs and creates XMPPCore, which
 * the later methods reach through XMPPCore.getXMPPCore. The password is hashed once and the same
 * value goes to both SIP and XMPP.
 */
package com.garlero.sip;

import android.content.Context;

import com.garlero.common.EncryptUtil;
import com.garlero.common.XMPPCore;
import com.garlero.voice.VoiceConfig;
import com.garlero.voice.VoiceCore;
import com.garlero.xmpp.XMPPEngine;

public class VoIPController{
	
	public void setAcctPasswd(String account,String uid,String passwd){
		passwd = EncryptUtil.MD5(passwd).toUpperCase();
		SIPCore.getInstance().setAcctPasswd(account,uid,passwd);
		XMPPEngine.getXMPPEngine().setLoginInfo(account, passwd);
	}
	
	public void init(Context context){
		VoiceConfig.getInstance().setContext(context);
		SIPConfig.getInstance().setContext(context);
		
		XMPPCore.getInstance(context);
	}

	public void setVoIPStatusListener(OnVoIPStatusListener listener){
		SIPCore.getInstance().setVoIPStatusListener(listener);
		XMPPCore.getXMPPCore().getXmppEngine().setVoIPStatusListener(listener);
	}
	
	/**
	 * Starts the stack without registering; register() must follow, although SIPCore.register
	 * would start the stack by itself.
	 */
	public void start(){
		SIPCore.getInstance().start();		
		XMPPCore.getXMPPCore().getXmppEngine().login();	
		XMPPCore.getXMPPCore().startTimer();	
	}
	
    /**
     * Unregisters before stopping so the request goes out while the provider is still open.
     */
    public void stop(){
    	SIPCore.getInstance().unRegister();
    	SIPCore.getInstance().stop();
		XMPPCore.getXMPPCore().stopTimer();	
		XMPPCore.getXMPPCore().getXmppEngine().logout();
    }

	public void register() {
		SIPCore.getInstance().register();
	}
	
	/**
	 * Sends a register again, which SIPCore marks as a refresh when already online.
	 */
	public void keepalive() {
		SIPCore.getInstance().register();
	}
	
	public void unregister() {
		SIPCore.getInstance().unRegister();
	}
    
	public void call(String phoneNum){
		SIPCore.getInstance().call(phoneNum);
	}
	
	public void hungup(){
		SIPCore.getInstance().hangupCall();	
	}
	
    public void answer(){
    	SIPCore.getInstance().answerCall();
    }

	public void senddtmf(char dtmf){
		SIPCore.getInstance().sendDTMF(dtmf);
	}
    
	public void setSpeaker(boolean on){
		VoiceCore.getInstance().setSpeaker(on);
	}
    
	public void setMute(boolean on){
		VoiceCore.getInstance().setMute(on);
	}
}
