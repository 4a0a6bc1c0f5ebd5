/*
 * Runs one shared SIP user agent for the process. start() configures the static SipStack, opens a
 * SipProvider on a free local port, and builds a CallAgent and a RegisterAgent that report back
 * through the listener methods implemented here. register() and call() run start() themselves when
 * the stack is not up. The static callState moves through idle, incoming, outgoing, ringing and
 * on, and each agent callback acts only when callState holds the expected earlier value. Every
 * path that ends a call resets VoiceCore, returns to idle, tells the OnVoIPStatusListener and
 * calls listen() so the CallAgent waits for the next call.
 */
package com.garlero.sip;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.common.Util;
import com.garlero.voice.VoiceCore;
import com.zoolu.net.IpAddress;
import com.zoolu.net.SocketAddress;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SIPCore implements RegisterAgentListener, CallAgentListener {
	
	/**
	 * Registration phases kept in the static state field; isRegistered counts both ONLINE and
	 * REFRESHING, so a refresh in progress still reads as registered.
	 */
	private static final int STATE_OFFLINE = 0;
	private static final int STATE_ONLINE = 1;
	private static final int STATE_REGING = 2;
	private static final int STATE_REFRESHING = 3;
	private static final int STATE_UNREGING = 4;

	/**
	 * Codes passed to the listener's onRegEvent; onRegEvent turns any other code into REG_ERR, so
	 * a 500 from the registrar reaches the listener as -1.
	 */
	public static final int REG_ERR = -1;
	public static final int REG_OK = 200;
	public static final int REG_AUTHERR = 403;
	public static final int REG_NOACCOUNT = 404;
	public static final int REG_TIMEOUT = 408;
	
    public static final int CALLSTATE_IDLE = 0;
    public static final int CALLSTATE_INCOMING = 1;
    public static final int CALLSTATE_OUTGOING = 2;
    public static final int CALLSTATE_RINGING = 3;
    public static final int CALLSTATE_ON = 4;
    public static final int CALLSTATE_HOLD = 5;
	
	
	/**
	 * Event kinds passed to OnVoIPStatusListener.onCallEvent, separate from the CALLSTATE values
	 * kept in callState.
	 */
	public static final int  CALL_IN  = 0;
	public static final int  CALL_RING  = 1;
	public static final int  CALL_ANSWER  = 2;
	public static final int  CALL_HANGUP  = 3;
	public static final int  CALL_END  = 4;
	public static final int  CALL_FAIL  = 5;
    
	private RegisterAgent ra;
	private SipProvider sipProvider;

	private String callNumber;
	/**
	 * Last state reported by the CallAgent through onStatusChanged, kept apart from callState; it
	 * is only used to call listen() when it turns idle.
	 */
	private int caState;
	private CallAgent ca;

	/**
	 * Allows one stop/start/register cycle in onRetryRegister; start() sets it back to true each
	 * time it rebuilds the stack.
	 */
	private boolean retryRDS = true;

	private static int state = STATE_OFFLINE;
	public static int callState = CALLSTATE_IDLE;
	private static SIPCore core = null;
	
	private SimpleDateFormat mFormatter;
	private OnVoIPStatusListener statusListener = null;
	private PowerManager.WakeLock pwLock;
	private WifiManager.WifiLock wwLock;
	private StringBuffer reportStrBuffer;
	/**
	 * True only after start() has built both agents; stop() clears it, so the next register() or
	 * call() rebuilds the stack.
	 */
	private boolean isStart = false;
	
	private SIPConfig sipConfig = SIPConfig.getInstance();
	private VoiceCore voiceCore = VoiceCore.getInstance();
	
	private SIPCore() {}
	
	public synchronized static SIPCore getInstance(){
		if(core==null){
			core = new SIPCore();
		}
		return core;
	}
	
	public void setAcctPasswd(String userName,String uid,String passwd){
		sipConfig.username = userName;
		sipConfig.passwd = passwd;
		sipConfig.uid = uid;
	}
	
	public void setVoIPStatusListener(OnVoIPStatusListener listener){
		this.statusListener = listener;
	}
	
    public boolean start() {
    	if(SIPConfig.LOG_ENABLE){
			Log.d("SIPCore", "start()...");
		}
		
    	boolean ret = true;
    	// Already running with both agents: return true without touching the stack; reStart
    	// depends on stop() clearing isStart so this branch is skipped.
    	if(isStart&&ca!=null&&ra!=null){
    		
    	}else{
        	retryRDS = true;  
        	try {
				// Without a username and password nothing is built and isStart keeps its previous
				// value.
				if (TextUtils.isEmpty(sipConfig.username)|| TextUtils.isEmpty(sipConfig.passwd))
					return false;
				sipConfig.realm= getServer();

				SipStack.init(null);
				SipStack.debug_level = 0;
				SipStack.max_retransmission_timeout = 4000;
				SipStack.default_transport_protocols = new String[1];
				SipStack.default_transport_protocols[0]= "udp";
				SipStack.default_port = 5091;
				SipStack.ua_info = "VoIP SDK For Android V1.0.0.701";
				// The local IP must be set before getQUserAgent and the SipProvider read
				// IpAddress.localIpAddress.
				IpAddress.setLocalIpAddress();
				SipStack.qua_info = getQUserAgent();

				// The search starts at 5091; the contact URL is built only after the provider
				// exists, so it carries the port actually chosen.
				int availablePort=Util.getAvailablePort(SipStack.default_port);
				sipProvider = new SipProvider(IpAddress.localIpAddress,availablePort);

				sipConfig.contact_url=getContactURL(sipConfig.username);
				sipConfig.from_url =sipConfig.username;
				// A username such as "1001" becomes "1001@" followed by the realm from getServer;
				// a username that already contains "@" is kept as is.
				if (sipConfig.from_url.indexOf("@") < 0) {
					sipConfig.from_url += "@" + sipConfig.realm;
				}
				String icsi = null;
				if (sipConfig.mmtel)
					icsi = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";

				ca = new CallAgent(sipProvider, this, sipConfig);
				ra = new RegisterAgent(sipProvider,sipConfig.from_url, sipConfig.contact_url,sipConfig.username, sipConfig.realm, sipConfig.passwd,this,sipConfig, sipConfig.qvalue, icsi);
				caState = CALLSTATE_IDLE;
				// Makes the new CallAgent ready to receive incoming calls straight after start-up.
				listen();
				
				if(SIPConfig.LOG_ENABLE){
					Log.d("SIPCore","start() success！");
				}

			} catch (Exception e) {
				// Any failure here leaves isStart false, so the next register() or call() tries
				// start() again.
				e.printStackTrace();
				isStart = false;
				return false;
			}
			
			if(ca!=null&&ra!=null){
				ret = true;
				isStart = true;
			}else{
				ret = false;
				isStart = false;
				if(SIPConfig.LOG_ENABLE){
					Log.d("SIPCore","start() failed！");
				}
			}
        	
    	}
    	return ret;
    } 
    
    /**
     * Halts registration, hangs up any call and closes the provider; it does not change state or
     * callState, which is why VoIPController.stop calls unRegister first.
     */
    public void stop(){
    	isStart = false;
    	if (ra!=null){
			ra.halt();
    	}
		if (ca!=null){
			ca.hangup();
    	}
		if (sipProvider!=null){
			sipProvider.halt();
    	}
    }
    
    public void reStart(){
		stop();
		start();
		register();
    }
    
    public void listen(){
    	if(ca==null){
    		ca = new CallAgent(sipProvider, this, sipConfig);
    	}
    	ca.listen();
    }

	/**
	 * Starts the stack if needed, then takes a wake lock only when ra.register() accepts the
	 * request; onRegisterSuccess or onRegisterFailure releases it, or the catch below does.
	 */
	public synchronized boolean register(){
		if(SIPConfig.LOG_ENABLE){
			Log.d("SIPCore", "register()...");
		}
		
		// Clears the log so addLogInfo records only the current attempt.
		reportStrBuffer = null;
		
		boolean ret = false;
		if((isStart&&ra!=null)||start()){
			try {
				if (ra!=null){
					if(ra.register()){
						wakeLock(true);
						addLogInfo("start register...");
						if(SIPConfig.LOG_ENABLE){
							Log.d("SIPCore", "SIP Reging...");
						}
						// Registering while already online is a refresh, so state becomes
						// REFRESHING and isRegistered stays true during the exchange.
						if(!isRegistered()){
							state = STATE_REGING;
						}else{
							state = STATE_REFRESHING; 
						}
						ret = true;
					}
				}
			} catch (Exception e) {
				ret = false;
				wakeLock(false);
			}
		}
		
		return ret;
    }
	
	public boolean isRegistered(){
		return state==STATE_REFRESHING||state==STATE_ONLINE;
	}
    
    public void unRegister(){
    	// Set before the request is sent, so isRegistered is false whatever ra.unregister returns.
    	state = STATE_OFFLINE;
    	if (ra!=null){
    		if(ra.unregister()){
    			state = STATE_OFFLINE;
    		}
    	}
    }
    
    /**
     * Returns 0 when the CallAgent accepted the outgoing call and callState became OUTGOING, and
     * -1 for an empty number, a call already in progress, a failed start or an exception.
     */
    public int call(String number) {
    	int res = -1;
    	if ((isStart&&ca!=null) || start()){
    		if(!TextUtils.isEmpty(number)&&callState==CALLSTATE_IDLE){	
    			try{
    				// Events report the number as the caller gave it; only the adjusted copy goes
    				// to the CallAgent.
    				callNumber = number;
    				number = Util.adjustNumber(number);
    				boolean ret = ca.call(number,false);  				
    				if(ret){
						callState =  CALLSTATE_OUTGOING;
						res = 0;
					}
    			}catch (Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    	 
		// A failed attempt from idle still sends CALL_END and re-arms listen(); a failed attempt
		// during another call leaves that call untouched.
		if(res!=0&&callState==CALLSTATE_IDLE){
			onCallEnd();
		}
		return res;
    }
    
	public void hangupCall() {
		// callState is set to idle before the hangup, so a later onCallClosing or onCallRefused
		// sees idle and sends no second event.
		voiceCore.reset();
		callState = CALLSTATE_IDLE;
		if (ca!=null){	
			ca.hangup();
		}
		listen();
		
		onCallEvent(CALL_HANGUP, callNumber);
	}
	
	public void rejectCall() {
		voiceCore.reset();
		callState = CALLSTATE_IDLE;
		if (ca!=null){
			ca.hangup();
		}
		listen();
		onCallEvent(CALL_END, callNumber);
	}
	
	/**
	 * Same sequence as hangupCall but also stops ringback and reports CALL_END instead of
	 * CALL_HANGUP.
	 */
	public void endCall() {
		voiceCore.reset();
		voiceCore.ringback(false);
		callState = CALLSTATE_IDLE;
		if (ca!=null){
			ca.hangup();
		}
		listen();
		onCallEvent(CALL_END, callNumber);	
	}
	
	/**
	 * Works only on a ringing incoming call and sends no event; only outgoing calls get
	 * CALL_ANSWER, from onCallAccepted.
	 */
	public void answerCall() {
		if(callState==CALLSTATE_INCOMING){
			if (ca==null){
				ca = new CallAgent(sipProvider, this, sipConfig);
			}
			if(ca.accept()){		
				 callState = CALLSTATE_ON; 
			}
		}
	}

	public void sendDTMF(char dtmf) {
		if(callState==CALLSTATE_ON&&ca!=null){
			ca.info(dtmf, 250);
		}
	}
	
	/**
	 * 获取精简拨UA
	 * @return
	 */
	private String getQUserAgent(){
		String uid = sipConfig.uid;
		String platform = Util.getDevInfo(sipConfig.getContext());
		String ip = IpAddress.localIpAddress;
		return uid + "*" + "VoIP SDK For Android V1.0.0.701" + "@" + platform + "*" + 3 + "*" + 3 + "*" + ip;
	}
	
	private String getContactURL(String username) {
		// For "1001@x" on port 5091 over udp the result is "1001@" + local IP +
		// ":5091;transport=udp"; port 0 leaves out the ":port" part.
		String userPart = username;
		int i = username.indexOf("@");
		if (i != -1)
			userPart = username.substring(0, i);

		return userPart + "@" + IpAddress.localIpAddress
				+ (sipProvider.getPort() != 0 ? ":" + sipProvider.getPort() : "") + ";transport=" + sipProvider.getDefaultTransport();
	}
	
	public String getServer() {
		String curServerDomain = "sip.provider.example";
		int curServerPort = SIPConfig.MASTER_SERVERPORT;
		boolean masterFlag = true;
		if (TextUtils.isEmpty(curServerDomain)) {
			curServerDomain = "sip.provider.example";
			curServerPort = SIPConfig.MASTER_SERVERPORT;

		} else if (!TextUtils.isEmpty(curServerDomain)
				&& TextUtils.equals(curServerDomain, "sip2.provider.example")) {
			if (TextUtils.equals(curServerDomain, "sip2.provider.example")) {
				curServerPort = SIPConfig.SLAVE_SERVERPORT;
				masterFlag = false;
			}
		}
		// Any Exception or Error during lookup or address building falls back to the stored
		// MASTER_SERVER or SLAVE_SERVER string chosen by masterFlag.
		try {
			SocketAddress socketAddress = new SocketAddress(IpAddress.getByName(curServerDomain), curServerPort);
			return socketAddress.toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (masterFlag) {
				return SIPConfig.MASTER_SERVER;
			} else {
				return SIPConfig.SLAVE_SERVER;
			}
		} catch (Error e) {
			e.printStackTrace();
			if (masterFlag) {
				return SIPConfig.MASTER_SERVER;
			} else {
				return SIPConfig.SLAVE_SERVER;
			}
		}
	}
		
	@Override
	public void onRegisterSuccess() {
		// Clears the attempt log, marks the account online, reports REG_OK and releases the wake
		// lock that register() took.
		reportStrBuffer = null;
		state = STATE_ONLINE;
		onRegEvent( REG_OK);
		wakeLock(false);
	}
	
	@Override
	public void onRegisterFailure(int code) {
		// Marks the account offline, reports the code (passed through onRegEvent's folding) and
		// releases the wake lock.
		state= STATE_OFFLINE;
		onRegEvent(code);
		wakeLock(false);
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("SIP register failed,Error Code:" + code);	
		strBuf.append("\n");
		if(ra!=null&&ra.isRDSOK()){
			strBuf.append("Error Code:" + code + "AS");
		}else{
			strBuf.append("Error Code:" + code + "RDS");
		}
		strBuf.append("\n");
		
		if(reportStrBuffer!=null){
			strBuf.append(reportStrBuffer);
		}
	}
	
	@Override
	public void onRetryRegister(int errorcode){
		// Only the first retry after a start rebuilds the stack and registers again; retryRDS is
		// cleared once start succeeds, so any later retry goes straight to onRegisterFailure.
		if (retryRDS) {
			stop();
			if (start()) {
				retryRDS = false;
				if (!register()) {
					onRegisterFailure(errorcode);
				} else {
					retryRDS = false;
				}
			} else {
				onRegisterFailure(errorcode);
			}
		} else {
			onRegisterFailure(errorcode);
		}
	}
	
	@Override
	public void onStatusChanged(int state, String msg) {
		changeStatus(state,msg);
	}
	
	private synchronized void changeStatus(int state ,String msg){
		// listen() runs only when the state changes to idle, so repeated idle reports do not
		// re-arm the agent.
		if(caState!=state){
			caState=state;
			if(caState == CALLSTATE_IDLE){
				listen();
			}
		}
	}
	
	@Override
	public void onCallIncoming(String number) {
		// An incoming call is taken up only when idle; while busy this callback does nothing here.
		if(callState == CALLSTATE_IDLE){
			callNumber = number;
			callState = CALLSTATE_INCOMING; 
			onCallEvent(CALL_IN, callNumber);
		}
	}
	
	@Override
	public void onCallModifying() {
		
	}
	
	@Override
	public void onCallRinging() {
		// Ringing matters only for an outgoing call; accepted and refused act on outgoing or
		// ringing calls.
		if(callState == CALLSTATE_OUTGOING){
			callState = CALLSTATE_RINGING;
			onCallEvent(CALL_RING, callNumber);
		}
	}
	
	@Override
	public void onCallAccepted() {
		if(callState == CALLSTATE_OUTGOING||callState == CALLSTATE_RINGING){
			callState = CALLSTATE_ON;
			onCallEvent(CALL_ANSWER, callNumber);
		}
	}
	
	@Override
	public void onCallRefused(int rr) {
		if(callState == CALLSTATE_OUTGOING||callState == CALLSTATE_RINGING){
			voiceCore.reset();
			callState = CALLSTATE_IDLE;
			onCallEvent(CALL_END, callNumber,rr);
			listen();
		}
	}
	
	@Override
	public void onCallConfirmed() {

	}
	
	@Override
	public void onCallTimeout(){
		// Runs whatever the current callState is and reports CALL_FAIL with SIPConfig.RR_TIMEOUT
		// as the release reason.
		voiceCore.reset();
		callState = CALLSTATE_IDLE;
		onCallEvent(CALL_FAIL, callNumber,SIPConfig.RR_TIMEOUT);
		listen();
	}
	
	@Override
	public void onCallCanceling() {
		// A cancel matters only while an incoming call is ringing; onCallClosing below acts only
		// on a connected call.
		if(callState == CALLSTATE_INCOMING){
			voiceCore.reset();
			callState = CALLSTATE_IDLE;
			onCallEvent(CALL_END, callNumber);
			listen();
		}
	}
	
	@Override
	public void onCallClosing() {
		if(callState == CALLSTATE_ON){
			voiceCore.reset();
			callState = CALLSTATE_IDLE;
			onCallEvent(CALL_HANGUP, callNumber);
			listen();
		}
	}
	
	@Override
	public void onCallClosed() {
		// Only the audio is reset; callState and events are handled by onCallClosing.
		voiceCore.reset();
	}
	
	@Override
	public void onCallEnd(){
		voiceCore.reset();
		callState = CALLSTATE_IDLE;
		onCallEvent(CALL_END, callNumber);
		listen();
	}
	
	public void onCallEvent(int calltype,String number){
		if(statusListener!=null){
			statusListener.onCallEvent(calltype, number);
		}
	}
	
	public void onCallEvent(int calltype,String number,int releaseReason){
		if(statusListener!=null){
			statusListener.onCallEvent(calltype, number,releaseReason);
		}
	}
	
	public void onRegEvent(int error){
		if(error!=REG_ERR&&error!=REG_OK&&error!=REG_AUTHERR&&error!=REG_NOACCOUNT&&error!=REG_TIMEOUT){
			error = REG_ERR;
		}
		if(statusListener!=null){
			statusListener.onRegEvent(error,sipConfig.refresh_time);
		}
	}
	
	public synchronized void wakeLock(boolean isWake){
		// At most one partial wake lock is held; it is created only when none exists, and
		// releasing it drops the reference so the next request makes a new one.
		if(isWake){
    		if(pwLock==null){
			    Context mContext =SIPConfig.getInstance().getContext();   
				PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				pwLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uCalling.SIPCore");      
				pwLock.acquire();
			}
    	}else{
			if(pwLock!=null){
				if(pwLock.isHeld()){
					pwLock.release();
				}
				pwLock=null;
			}  
    	}
	}
 
	/**
	 * 记录注册状态，备查
	 * @param strInfo
	 */
	public synchronized void addLogInfo(String strInfo){
		// The buffer is created on first use, and each entry is a timestamp, two spaces, the text
		// and a newline.
		if(reportStrBuffer==null){
			reportStrBuffer = new StringBuffer();
		}
		
		try{
			if(mFormatter==null){
				mFormatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			}
			String date = mFormatter.format(new Date(System.currentTimeMillis()));
			reportStrBuffer.append(date+"  ");
			reportStrBuffer.append(strInfo);
			reportStrBuffer.append("\n");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
