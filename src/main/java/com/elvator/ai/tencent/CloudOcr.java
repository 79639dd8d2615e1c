/*
 * Sends a JPEG-compressed bitmap to the Tencent Cloud OCR service and returns the recognized text.
 * recognizeText compresses the image with encodeBitmap, and requestOcrBytes Base64-encodes the
 * bytes and checks a static cache keyed by action and image hash. On a cache miss it builds a new
 * client and calls the API that matches the action, and the JSON reply is parsed back for its text
 * detections. Credentials come from SignedKeyDecoder on every request that misses the cache.
 */
package com.elvator.ai.tencent;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.LruCache;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Md5;
import com.xinchen.tengxunocr.common.AbstractModel;
import com.xinchen.tengxunocr.common.Credential;
import com.xinchen.tengxunocr.common.profile.ClientProfile;
import com.xinchen.tengxunocr.common.profile.HttpProfile;
import com.xinchen.tengxunocr.ocr.v20181119.OcrClient;
import com.xinchen.tengxunocr.ocr.v20181119.models.BankCardOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.BusinessCardOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.GeneralBasicOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.GeneralBasicOCRResponse;
import com.xinchen.tengxunocr.ocr.v20181119.models.IDCardOCRRequest;
import com.xinchen.tengxunocr.ocr.v20181119.models.TextDetection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class CloudOcr {

	/**
	 * Selects which OCR endpoint requestOcrBytes calls. Its name also prefixes the cache key, so
	 * one image cached under different actions does not collide.
	 */
	private static enum OcrAction {
		GeneralBasicOCR,
		BankCardOCR,
		BusinessCardOCR,
		IDCardOCR
	}
	
	/**
	 * Holds the ten most recently used responses, counted by entry because no size function is
	 * given. It is static, so all callers in the process share it.
	 */
	private static final LruCache<String, String> responseCache = new LruCache<String, String>(10);
	
	private static String requestOcrBytes(OcrAction action, byte[] imageBytes) throws Exception {
		// NO_WRAP keeps the Base64 text on one line, which matters because it is spliced directly
		// into the JSON string literal in params.
		String imageData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		String md5 = Md5.md5(imageData);
		// For a general OCR request the key is "GeneralBasicOCR:" followed by the MD5 of the
		// Base64 text, so an identical image reuses the earlier reply.
		String cacheKey = action.name() + ":" + md5;
		
		if (responseCache.get(cacheKey) != null) {
			return responseCache.get(cacheKey);
		}
		
		Credential cred = new Credential(
				SignedKeyDecoder.decode("dqGeK4GBICljevzwzArctrSoO0T9TI9bA7mZ0Bfhm2GNv4t/", (byte) 37),
				SignedKeyDecoder.decode("bpigH6euFFE0ZavSxjnitIOdXEDREb0jL4j3sUmyt0w=", (byte) 37));
		HttpProfile httpProfile = new HttpProfile();
		httpProfile.setConnTimeout(2000);
		httpProfile.setReadTimeout(5000);
		httpProfile.setWriteTimeout(5000);
		httpProfile.setEndpoint("ocr.tencentcloudapi.com");
		ClientProfile clientProfile = new ClientProfile();
		clientProfile.setHttpProfile(httpProfile);
		OcrClient client = new OcrClient(cred, "ap-beijing", clientProfile);
		String params = "{\"ImageBase64\":\"" + imageData + "\"}";

		String response = null;
		switch(action) {
		case GeneralBasicOCR:
			response = AbstractModel.toJsonString(client.GeneralBasicOCR(AbstractModel.fromJsonString(params, GeneralBasicOCRRequest.class)));
			break;
		case BankCardOCR:
			response = AbstractModel.toJsonString(client.BankCardOCR(AbstractModel.fromJsonString(params, BankCardOCRRequest.class)));
			break;
		case BusinessCardOCR:
			response = AbstractModel.toJsonString(client.BusinessCardOCR(AbstractModel.fromJsonString(params, BusinessCardOCRRequest.class)));
			break;
		case IDCardOCR:
			response = AbstractModel.toJsonString(client.IDCardOCR(AbstractModel.fromJsonString(params, IDCardOCRRequest.class)));
			break;
		default:
			break;
		}
		responseCache.put(cacheKey, response);
		
		return response;
	}
	
	public static String recognizeText(Bitmap bitmap) throws Exception {
		String responseStr = requestOcrBitmap(OcrAction.GeneralBasicOCR, bitmap);
		// The cached string is the SDK's JSON serialization of the response, so fastjson can map
		// it back to the same response type.
		GeneralBasicOCRResponse response = JSON.parseObject(responseStr, GeneralBasicOCRResponse.class);
		
		StringBuffer buffer = new StringBuffer();
		TextDetection[] dets = response.getTextDetections();
		
		// Each detected text ends with a newline, so detections "A" and "B" yield "A\nB\n".
		for (TextDetection det : dets) {
			buffer.append(det.getDetectedText()).append("\n");
		}
		return buffer.toString();
	}
	
	private static String requestOcrBitmap(OcrAction action, Bitmap bitmap) throws Exception {
		byte[] bytes = encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG);
		return requestOcrBytes(action, bytes);
	}
	
	/**
	 * Compresses at a fixed quality of 80 into an in-memory buffer. A null bitmap returns null
	 * without creating the stream.
	 */
	public static byte[] encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
		byte[] bitmapData = null;

		ByteArrayOutputStream out = null;
		try {
			if (bitmap != null) {
				out = new ByteArrayOutputStream();
				bitmap.compress(format, 80, out);
				out.flush();
				out.close();
				bitmapData = out.toByteArray();
			}
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}

		return bitmapData;
	}
	
}
