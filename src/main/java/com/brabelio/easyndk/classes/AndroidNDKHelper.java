package com.brabelio.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

/**
 * Bridge between the game's C++ side and Java. Both ways a message is JSON text holding the
 * method's name under "method" and its parameters under "params".
 */
public class AndroidNDKHelper {
	private static Object receiver;

	// The receiver's methods run on the UI thread, whichever thread the C++ side calls from.
	private static Handler NDKHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			NDKMessage message = (NDKMessage)msg.obj;
			try{
				message.methodToCall.invoke(receiver, message.methodParams);
			} catch(Exception e){
				Log.e("AndroidNDKHelper", message.methodToCall.getName() + " failed", e);
			}
		}
	};

	// Implemented by the engine's native library, which hands the text to the C++ side.
	private static native void CPPNativeCallHandler(String json);

	public static void SetNDKReciever(Object receiver){
		AndroidNDKHelper.receiver = receiver;
	}

	// Called by the C++ side.
	public static void ReceiveCppMessage(String json){
		try{
			JSONObject cppMessage = new JSONObject(json);
			NDKMessage message = new NDKMessage();
			message.methodToCall = receiver.getClass().getMethod(cppMessage.getString("method"), JSONObject.class);
			message.methodParams = cppMessage.optJSONObject("params");
			NDKHandler.sendMessage(NDKHandler.obtainMessage(0, message));
		} catch(Exception e){
			Log.i("AndroidNDKHelper", "Nothing called for " + json + ": " + e);
		}
	}

	public static void SendMessageWithParameters(String methodName, JSONObject params){
		try{
			CPPNativeCallHandler(new JSONObject().put("method", methodName).put("params", params).toString());
		} catch(Exception e){
			Log.e("AndroidNDKHelper", methodName + " not sent", e);
		}
	}
}
