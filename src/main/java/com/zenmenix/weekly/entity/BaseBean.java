/*
 * Abstract contract for beans that turn themselves into JSON text and rebuild themselves from a
 * JSONObject.
 */
package com.zenmenix.weekly.entity;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseBean<T> implements Serializable{
	private static final long serialVersionUID = -804757173578073135L;
	
	public abstract String toJSON();
	
	public abstract BaseBean<T> parseJSON(JSONObject json);
}
