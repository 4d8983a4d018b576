/*
 * Handler that holds its owner only through a WeakReference. isAlive reports whether the owner has
 * not yet been collected.
 */
package com.zenmenix.weekly.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 带弱引用的handler
 */
public class WeakHandler extends Handler{

	WeakReference<Object> ref;
	
	public WeakHandler(Object ref) {
		super();
		this.ref = new WeakReference<Object>(ref);
	}
	
	public boolean isAlive(){
		if(ref.get() != null){
			return true;
		}
		return false;
	}
}
