/*
 * Holds a target object, one of its reflected methods and a converter, collecting string values
 * through addValue until invoke turns them into the method's single argument; clear drops the
 * collected values afterwards.
 */
package com.sun.tck.me.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** Structure to hold properties about the method definition */
class MethodDescriptor {
	private boolean isValid = true;
	private Object object;
	private Method method;
	private Converter converter;
	/**
	 * Stays null until the first addValue, so invoke skips a method that received no value instead
	 * of calling it with null.
	 */
	private ArrayList<String> values;

	public MethodDescriptor(Object object, Method method, Converter converter){
		this.object = object;
		this.method = method;
		this.converter = converter;
	}

	public boolean isValid(){
    	return isValid;
    }

    public void invalidate(){
    	isValid = false;
    }

    public void addValue(String value){
    	if (values == null){
    		values = new ArrayList<String>();
    	}
    	values.add(value);
    }

    public Object invoke() throws Exception{
    	if (converter == null){
    		return method.invoke(object); // no converter: call without arguments
    	}
    	if (values != null){ // otherwise nothing assigned
    		return method.invoke(object, converter.convert(values));
    	}

        return null;
    }

    public Method getMethod(){
    	return method;
    }

    /**
     * Resetting to null lets the same descriptor collect values for another parse.
     */
    public void clear(){
        values = null;
    }    
}
