/*
 * Extends ApiResponse with a typed payload, left null by the two constructors that take none.
 */
package com.elvator.push;

public class DataResponse<T> extends ApiResponse {
	T object;
	
	public DataResponse() {}
	
	public DataResponse(int code, String msg, T object) {
		super(code, msg);
		this.object = object;
	}
	
	public DataResponse(int code, String msg) {
		super(code, msg);
	}
	
	public T getObject() {
		return object;
	}
	public void setObject(T object) {
		this.object = object;
	}
	
}
