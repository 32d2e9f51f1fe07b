package com.brabelio.easyndk.classes;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Message which contains instance of method to call and parameters
 *
 */
public class NDKMessage {
	/**
	 * Pairs the method to invoke with its JSON parameters.
	 */
	public Method methodToCall;
	public JSONObject methodParams;
	
}
