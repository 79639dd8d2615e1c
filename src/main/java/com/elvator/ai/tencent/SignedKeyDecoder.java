/*
 * Recovers strings by XORing Base64-decoded bytes with the signature of the app's signing
 * certificate and a one-byte mask, so the result depends on the certificate the installed package
 * carries.
 */
package com.elvator.ai.tencent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.elvator.notepad.NPAppliction;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignedKeyDecoder {

	// Signature of the app's signing certificate, used as the XOR key for decoding.
	public static byte[] signatureBytes;

	/**
	 * Returns null for empty input. Byte i is XORed with signature byte i and the mask, so the
	 * signature must be at least as long as the decoded key.
	 */
	public static String decode(String key, byte mask) {
		if (Fusion.isEmpty(key)) return null;
		if (signatureBytes == null) {
			loadSignatureBytes(NPAppliction.getContext());
		}

		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		byte[] decodedBytes = new byte[keyBytes.length];
		for (int i = 0; i < keyBytes.length; i ++) {
			decodedBytes[i] = (byte) (keyBytes[i] ^ signatureBytes[i] ^ mask);
		}
		return new String(decodedBytes);
	}
	
	/**
	 * When there are several signing certificates, the last one's signature is kept. Any exception
	 * leaves the field unchanged, so a failed first load returns null.
	 */
	public static byte[] loadSignatureBytes(Context context) {
		try {
		  Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		  CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		  for (int index = 0; index < sigs.length; index ++) {
		    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sigs[index].toByteArray()));  
		    signatureBytes = cert.getSignature();
		  }
		} catch (Exception e) {
		}
		
		return signatureBytes;
	}
}
