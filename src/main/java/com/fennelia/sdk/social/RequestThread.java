/*
 * Runs one Facebook Graph API request on its own thread and reports the outcome as a string to a
 * named callback through FenneliaSDKFacebook.onStatus. The constructor only stores the request
 * details; run builds the request against the shared static FenneliaSDKFacebook.session, blocks on
 * executeAndWait and turns the response into text.
 */
package com.fennelia.sdk.social;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

public class RequestThread extends Thread{

	private String graphPath;
	private Bundle parameters;
	private String httpMethod;
	private String callback;
	
	public RequestThread(String graphPath, Bundle parameters, String httpMethod, String callback){
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}
	
	public void run() {
		
		String data = null;
		
		FenneliaSDKFacebook.log("INFO - RequestThread.run");
		
		try{
			
			Request request;
			
			if (parameters != null){
				FenneliaSDKFacebook.log("INFO - RequestThread.run 1");
				// httpMethod is used only on this branch and must match a HttpMethod constant name
				// exactly, such as "POST"; any other value throws, and the catch below reports
				// that message.
				request = new Request(FenneliaSDKFacebook.session, graphPath, parameters, HttpMethod.valueOf(httpMethod));	
			}else{
				FenneliaSDKFacebook.log("INFO - RequestThread.run 2 " + FenneliaSDKFacebook.session.isOpened());
				// With no parameters the stored httpMethod is ignored and the two-argument
				// constructor is used.
				request = new Request(FenneliaSDKFacebook.session, graphPath);
			}
			
			Response response = request.executeAndWait();

			// The checks run in order: object, then list, then error message; if none is present,
			// data stays null and no callback is sent.
			if (response.getGraphObject() != null){
				data = response.getGraphObject().getInnerJSONObject().toString();
			}else if (response.getGraphObjectList() != null){ 
				data = response.getGraphObjectList().getInnerJSONArray().toString();
			}else if (response.getError() != null){ 
				data = response.getError().getErrorMessage();
			}
			
			FenneliaSDKFacebook.log("INFO - RequestThread.run, data = " + data);
			
		}catch(Exception e){
			FenneliaSDKFacebook.log("ERROR - RequestThread.run, " + e.getMessage());
			e.printStackTrace();
			// A null exception message becomes "", and data stays null, so the block below does
			// not report the failure a second time.
			String message = e.getMessage() != null? e.getMessage(): "";
			FenneliaSDKFacebook.onStatus(this.callback, message);
		}
		
		if (data != null && this.callback != null){
			FenneliaSDKFacebook.log("INFO - RequestThread.run, calling callback with data " + data);
			
			FenneliaSDKFacebook.onStatus(this.callback, data);
		}
	}
}
