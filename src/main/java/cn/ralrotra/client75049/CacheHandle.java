/*
 * Turns JSON text into a JSONObject through a JSONTokener; GetJSONText is declared to throw
 * Exception, which callers must handle.
 */
package cn.ralrotra.client75049;

import cn.ralrotra.client75049.json.JSONObject;
import cn.ralrotra.client75049.json.JSONTokener;

public class CacheHandle {
	//加载JSON
	public static JSONObject GetJSONText(String JsonText)throws Exception{
		JSONTokener jsonParser = new JSONTokener(JsonText);
		JSONObject json = new JSONObject(jsonParser);
		return json;
	}
	public static void GetJSON(){
		
	}
}
