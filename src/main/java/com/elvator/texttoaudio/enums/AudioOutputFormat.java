/*
 * Lists the supported audio output formats, each pairing a file extension with its MIME type
 * string, both fixed when the constant is created.
 */
package com.elvator.texttoaudio.enums;

public enum AudioOutputFormat {
	WAV("wav", "audio/x-wav"),
	MP3("mp3", "audio/x-mpeg"),
	M4A("m4a", "audio/mp4a-latm");

	private String extension;
	private String mimeType;
	private AudioOutputFormat(String extension, String mimeType) {
		this.extension = extension;
		this.mimeType = mimeType;
	}
	
	public String getMimeType() {
	    return mimeType;
	}
	
	public String getExtension() {
		return extension;
	}
}
