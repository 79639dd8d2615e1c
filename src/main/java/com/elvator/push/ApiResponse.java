/*
 * Response holder with a numeric code and a result message; fastjson serializes it through its
 * getters, and getErrorPlainText builds one and returns the JSON text.
 */
package com.elvator.push;

import com.alibaba.fastjson.JSON;

public class ApiResponse {
	private String result;
	private int code;

	public ApiResponse(){
		
	}
	
	public ApiResponse(int code,String msg){
		this.result = msg;
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	public String getResult() {
		return result;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "ApiResponse [result=" + result + ", code=" + code + "]";
	}
	
	public static String getErrorPlainText(int code, String msg) {
		return JSON.toJSONString(new ApiResponse(code, msg));
	}
}
