/*
 * Shows the dialog full screen over an otherwise empty activity and builds the JSON status string
 * from the dialog's result. The intent extras it reads are written by FenneliaSDKFacebook.dialog.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Hosts a Facebook WebDialog. It reads method, parameters and callback extras named with
 * extraPrefix and reports the outcome through FenneliaSDKFacebook.onStatus.
 */
public class DialogActivity extends Activity implements WebDialog.OnCompleteListener {

    public static String extraPrefix = "com.fennelia.sdk.social.DialogActivity";
    private WebDialog dialog = null;
    private String method, callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	FenneliaSDKFacebook.log("INFO - DialogActivity.onCreate");
    	    	
        super.onCreate(savedInstanceState);        
        // Window features must be requested before any content is set, and this activity never
        // sets any.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        method = getIntent().getStringExtra(extraPrefix+".method");
        Bundle parameters = getIntent().getBundleExtra(extraPrefix+".parameters");
        callback = getIntent().getStringExtra(extraPrefix+".callback");
             
       	// Uses the shared static session, so FenneliaSDKFacebook.init must have run first.
       	dialog = new WebDialog.Builder(this, FenneliaSDKFacebook.session, method, parameters).setOnCompleteListener(this).build();
        Window dialog_window = dialog.getWindow(); 
    	// Makes the dialog's own window full screen, not the activity's window.
    	dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
    			   			   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	dialog.show();
        
    }
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	FenneliaSDKFacebook.log("INFO - DialogActivity.onActivityResult");
		finish(); 
	}
    
	@Override
	public void onComplete(Bundle values, FacebookException error) {
		
		FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete");
		
        String postId;
        String postMessage;
        String request;
        
		// Without a callback name nothing is reported, but the activity still finishes.
		if(callback!=null)
        {
			
			if( error != null)
			{
				FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, error "+error.getMessage());
				// JSONObject.quote escapes the text, and String.valueOf turns a null message into
				// "null". For example, bad "x" becomes { "error": "bad \"x\"" }.
				FenneliaSDKFacebook.onStatus(callback, "{ \"error\": "+JSONObject.quote(String.valueOf(error.getMessage()))+" }");
				finish();
				return;
			}
			
			postMessage = null;
			if(method.equalsIgnoreCase("feed")) 
			{
				postId = values.getString("post_id");
				// For example, post_id 12_34 gives { "params": "12_34" }. The id is inserted
				// without escaping.
				if (postId != null)	postMessage = "{ \"params\": \""+postId+"\" }";
			}
			else if(method.equalsIgnoreCase("apprequests"))
			{
				request = values.getString("request");
				// The whole result bundle is sent URL-encoded, not only "request". For example,
				// request=7 and to=5 give "request=7&to=5", in keySet order.
				if (request != null) postMessage = "{ \"params\": \""+bundleSetToURLEncoded(values)+"\" }";
			}
			
			// This covers other methods, and feed or apprequests results that lack the expected
			// key.
			if (postMessage == null) postMessage = "{ \"cancel\": true }";			
			
			FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, postMessage "+postMessage);
			
			FenneliaSDKFacebook.onStatus(callback, postMessage);
        }
		finish();
    }
	
	protected String bundleSetToURLEncoded(Bundle values)
	{
		StringBuilder sb = new StringBuilder();
		
		// Keys come in the Bundle's keySet order, which is not sorted.
		String keys[] = values.keySet().toArray(new String[0]);
		
		for(int i=0;i<keys.length;i++)
		{			
			if(i>0) sb.append("&");
			
			try {
				// Each value is turned into a string with toString and then encoded. UTF-8 is
				// always supported by Java, so the catch does not run.
				sb.append(keys[i]).append("=").append(URLEncoder.encode(values.get(keys[i]).toString(),"utf-8"));
			} catch (UnsupportedEncodingException e) {}
		}
		
		return sb.toString();
	}
}
