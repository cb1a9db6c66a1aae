/*
 * Static facade over the Facebook SDK session, used from Unity. init builds a Session for the app
 * id. It first moves an access token left in the "facebook-session" preferences into that session,
 * then opens any token the session loaded from its cache. The login, reauthorize and dialog calls
 * start LoginActivity or DialogActivity with intent extras, and graph requests run on a
 * RequestThread. onStatus reports results to the Unity object "Fennelia" as JSON. init must run
 * before getAccessToken, closeSessionAndClearTokenInformation or dialog, which use session without
 * a null check.
 */
package com.fennelia.sdk.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FenneliaSDKFacebook {

	public static String TAG = "GamedonisSocialFacebook";
    /**
     * Gates log: when false, log writes nothing.
     */
    private static Boolean PRINT_LOG = true;
    public static Facebook facebook;
    /**
     * Kept so closeSessionAndClearTokenInformation can build a new session with the same app id.
     */
    private static String appID, urlSchemeSuffix;

    public static LoginActivity facebookLoginActivity;
    
    /**
     * Shared with DialogActivity, which passes it to WebDialog.Builder.
     */
    public static Session session;    
    
    public static void log(String message)
    {
    	if (PRINT_LOG) Log.d(TAG, message);
    }
    
    public static void init(String appID, String urlSchemeSuffix)
    {
    	log("INFO - InitFunction, appID="+appID);
    	
    	FenneliaSDKFacebook.appID = appID;
    	FenneliaSDKFacebook.urlSchemeSuffix = urlSchemeSuffix;  
    	
    	_init(appID);
    }
    
    private static void _init(String appID){
    	
    	Context context = AppHelper.getActivity(); 
    	
    	// This local shadows the static field until the assignment below.
    	Session session = new Session.Builder(context).setApplicationId(appID).build();   
        
        SharedPreferences sdk2SavedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        String sdk2Token = sdk2SavedSession.getString("access_token", null);

        if (sdk2Token != null) {
            log("INFO - InitFunction, SDK 2.0 token detected");
            // Clearing the old token means the migration runs at most once per saved token.
            SharedPreferences.Editor editor = sdk2SavedSession.edit();
            editor.putString("access_token", null);
            editor.commit();
            
            // The token is built from the token string alone, with every other argument null.
            AccessToken accessToken = AccessToken.createFromExistingAccessToken(sdk2Token, null, null, null, null);
            
            
            try {
                        session.open(accessToken, new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                if (exception != null) {
                                	log("INFO - InitFunction, Session migration failed with error: " + exception.toString());
                                } else {
                                    // The session becomes the active session only when the
                                    // migration callback reports no error.
                                    Session.setActiveSession(session);
                                    
                                    if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                                    	log("INFO - InitFunction, Session opened from migrated token, the token have been updated");
                                    	
                                    } else {
                                    	log("INFO - InitFunction, Session opened from migrated token");
                                    }
                                }
                            }
                        });
            } catch (UnsupportedOperationException exception) {
                log("INFO - InitFunction, Session migration failed with error: " + exception.toString());
            }
        }
        
        
        // The field is set whether or not the migration succeeded, so isSessionOpen reflects the
        // actual state.
        FenneliaSDKFacebook.session = session;
        log("INFO - InitFunction, session="+FenneliaSDKFacebook.session);
        
        // CREATED_TOKEN_LOADED means the builder found a cached token; openForRead(null) then
        // opens it with no request object.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
        	Session.setActiveSession(session);
        	log("INFO - cachedAccessToken="+session.getAccessToken());
        	
        	 try {
        		session.openForRead(null);
             } catch (UnsupportedOperationException exception) {
            	log("ERROR - Couldn't open session from cached token: "+exception.toString());
             }
        }
        
    }
    
    public static boolean isSessionOpen(){
    	return session!=null && session.isOpened();
    }
    
    public static void openSessionWithPermissions(String[] permissions, String type)
    { 
    	String [] permissionsOk;
    	
    	// Copies the caller's array element by element, so later changes to it do not reach the
    	// intent.
    	permissionsOk = new String[permissions.length]; 
		for(int i=0;i<permissions.length;i++) permissionsOk[i]= permissions[i];
		
    	Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("type", type);
		bundle.putStringArray("permissions", permissionsOk);
    	// These keys become plain intent extras, the same form reauthorizeSessionWithPermissions
    	// writes directly.
    	i.putExtras(bundle);
		
		AppHelper.getActivity().startActivity(i);        
    }
    
    public static void reauthorizeSessionWithPermissions(String[] permissions, String type)
    {
    	String [] permissionsOk;
    	
    	permissionsOk = new String[permissions.length]; 
		for(int i=0;i<permissions.length;i++) permissionsOk[i]= permissions[i];
      
    	Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
    	
    	i.putExtra("permissions", permissionsOk);
		// The "reauthorize" flag is the only extra that sets this call apart from
		// openSessionWithPermissions.
		i.putExtra("reauthorize", true); 
    	i.putExtra("type", type);
		
		AppHelper.getActivity().startActivity(i);
    }
    
    public static void closeSessionAndClearTokenInformation()
    {
    	if (!session.isClosed()) {
    		session.closeAndClearTokenInformation();
    		Log.i(TAG,"Facebook Session Closed");
    		
    		// A new session is built right after closing, so later calls find a fresh unopened
    		// session rather than a closed one.
    		_init(appID);
	    }
    }
    
    public static void requestWithGraphPath(String graphPath, String parameters, String httpMethod, String callback)
    {    	
    	// The bundle is null when parameters is null or empty.
    	Bundle bundle = getBundleFromMap(parameters);
    	RequestThread th = new RequestThread(graphPath, bundle, httpMethod, callback);
    	
    	// The request runs on its own thread, so this returns before the request completes.
    	th.start();  
		 	
    }
    
    public static void dialog(String method, String parameters, String callback)
    {
    	
    	Bundle bundle = getBundleFromMap(parameters);
    	
    	Intent i = new Intent(AppHelper.getActivity(), DialogActivity.class);
    	i.putExtra(DialogActivity.extraPrefix+".method", method);
    	// This may put a null bundle, which DialogActivity passes on to WebDialog.Builder as it
    	// is.
    	i.putExtra(DialogActivity.extraPrefix+".parameters", bundle);
    	i.putExtra(DialogActivity.extraPrefix+".callback", callback);
		AppHelper.getActivity().startActivity(i);
    }
    
    public static String getAccessToken()
    {
    	return session.getAccessToken();
    }
    
    public static void onStatus(String eventName, String message)
    {
    	Map<String, String> data = new HashMap<String, String>();
    	data.put("eventName", eventName);
    	data.put("message", message);
    	
    	// Sends {"eventName":…, "message":…}. Since message is already JSON text, it is nested as
    	// a string. For example, {"cancel":true} arrives escaped inside "message".
    	UnityPlayer.UnitySendMessage("Fennelia", "OnFacebookStatus", Json.toJson(data).toString());
    }
    
    /**
     * Converts a JSON object string into a Bundle, one entry per top-level key. Values of types
     * other than those listed, such as nested objects, arrays or null, are dropped without notice.
     * Which numeric class a number becomes depends on Json.fromJson.
     */
    private static Bundle getBundleFromMap(String parameters){
    	
    	Bundle bundle = null;
    	
    	// Null or empty input returns null rather than an empty Bundle.
    	if(parameters != null && parameters.length()>0)
    	{
    		bundle = new Bundle();
    		
    		Map<String,Object> mapParameters = Json.fromJson(parameters, Map.class);    		
    		
    		Iterator<Map.Entry<String,Object>> iter = mapParameters.entrySet().iterator();
    		
    		while(iter.hasNext())
    		{
    			Map.Entry<String,Object> entry = iter.next();
    			
    			Object val = entry.getValue();
    			
    			if(val instanceof String)
    			{
    				bundle.putString(entry.getKey(), (String) val);
    			}
    			else if(val instanceof Boolean)
    			{
    				bundle.putBoolean(entry.getKey(), (Boolean) val);
    			}
    			else if(val instanceof Byte)
    			{
    				bundle.putByte(entry.getKey(), (Byte) val);
    			}
    			else if(val instanceof Long)
    			{
    				bundle.putLong(entry.getKey(), (Long) val);
    			}
    			else if(val instanceof Double)
    			{
    				bundle.putDouble(entry.getKey(), (Double) val);
    			}
    			else if(val instanceof Integer)
    			{
    				bundle.putInt(entry.getKey(), (Integer) val);
    			}
    			
    			else if(val instanceof Float)
    			{
    				bundle.putFloat(entry.getKey(), (Float) val);
    			}
    			else if(val instanceof Short)
    			{
    				bundle.putShort(entry.getKey(), (Short) val);
    			}
    		}    		
    	}
    	
    	return bundle;
    	
    }
}
