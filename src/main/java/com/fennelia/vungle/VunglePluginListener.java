/*
 * Singleton event listener whose three handlers each log the event and send a message to Unity
 * only when AppHelper.isRunningOnUnity is true. Start and end send an empty payload, while view
 * progress sends a JSON string.
 */
package com.fennelia.vungle;

import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.fennelia.common.UtilMap;
import com.unity3d.player.UnityPlayer;
import com.vungle.sdk.VunglePub;

// Forwards Vungle ad events to the Unity "VungleManager" object.
public class VunglePluginListener implements VunglePub.EventListener {
	 
	private static final String module = VunglePluginListener.class.getName();
	
	private static VunglePluginListener _instance;
	
	/**
	 * The instance is created on the first call and reused after that; the private constructor
	 * stops other classes from making more.
	 */
	public static VunglePluginListener getInstance(){
		
		if (_instance == null){
			_instance = new VunglePluginListener();
		}
		
		return _instance;
	}
	
	private VunglePluginListener(){	
	}
	
    @Override
    public void onVungleAdEnd() {
    	Log.i(module, "onVungleAdEnd");
    	
    	if (AppHelper.isRunningOnUnity()) {
    		UnityPlayer.UnitySendMessage("VungleManager", "vungleAdEnd", "");
    	}
    }
    @Override
    public void onVungleAdStart() {
    	Log.i(module, "onVungleAdStart");
    	
    	if (AppHelper.isRunningOnUnity()) {
    		UnityPlayer.UnitySendMessage("VungleManager", "vungleAdStart", "");
    	}
    }
    @Override
    public void onVungleView(double watched, double length) {
    	Log.i(module, "onVungleView");
    	
    	if (AppHelper.isRunningOnUnity()) {
    		// watched and length are turned into strings by concatenation before mapping, so 12.5
    		// and 30.0 become "12.5" and "30.0".
    		UnityPlayer.UnitySendMessage("VungleManager", "vungleView", Json.toJson(UtilMap.toMap("watched", watched + "", "length", length + "")).toString());
    	}
    }
    
}
