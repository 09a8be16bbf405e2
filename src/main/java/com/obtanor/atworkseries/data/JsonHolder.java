/*
 * Holds a JSONObject given at construction; nothing here reads it back.
 */
package com.obtanor.atworkseries.data;

import org.json.JSONObject;

public class JsonHolder {
	
	private JSONObject json;
	
	public JsonHolder(JSONObject json){
		this.json = json;
	}
	
}
