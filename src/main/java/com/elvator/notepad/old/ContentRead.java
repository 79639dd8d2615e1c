/*
 * Reads up to one buffer of a text file and decodes it into a string in the file's detected
 * encoding. The public getContent asks CommonUtils for the encoding, then the private getContent
 * opens the file, reads bytes from mStartPos and closes the file again. The bytes then go either
 * straight to a String constructor or through decodeByteArr. decodeByteArr restores the two-byte
 * header of a utf-16 file or skips the UTF-8 signature before decoding.
 */
package com.elvator.notepad.old;

import android.annotation.TargetApi;
import android.os.Build;

import com.elvator.common.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class ContentRead {
    
    /**
     * 1048576 is 1024 × 1024 bytes, so one call decodes at most this many bytes of the file.
     */
    public static final int BUFFER_LENGTH = 1048576;//1M       
	private String mFileCodec = "utf-8";//文件编码
    private String mNotePathName = null;
    /**
     * Holds the first two bytes of a "utf-16" file. decodeByteArr puts them in front of a buffer
     * that does not start with them, so the decoder sees the byte order.
     */
    byte[] fileHeaderBytes = new byte[2];		
    private long mStartPos = 0;//当前读到的位置
   
	private RandomAccessFile mRandomAccessFile = null;
    private byte[] mByteBuffer = new byte[BUFFER_LENGTH];
	private int mByteLenFromFile = 0;//每次从文件中读到的字节数 
	private String mDecodedContent = null;//BUFFER_LENGTH字节解码后的字符串	
    private int mTargetLenToRead = mByteBuffer.length;	
	
    public ContentRead(String path) {
    	this.mNotePathName = path;
	}
    /**
     * A new RandomAccessFile is opened on each call and closed in finally. The result is
     * mDecodedContent, which keeps its earlier value (null at first) when nothing is read or on
     * FileNotFoundException or IOException. Only UnsupportedEncodingException resets it to null.
     */
    private String getContent(String fileCodec){   	
		try {
			mRandomAccessFile = new RandomAccessFile(mNotePathName, "r");
			// The header is read only for the exact name "utf-16"; for other encodings
			// fileHeaderBytes stays all zero.
			if (fileCodec.equals("utf-16")) {
				mRandomAccessFile.seek(0);
				mRandomAccessFile.read(fileHeaderBytes);
			}
			// This seek must follow the header read, because reading the header left the file
			// pointer at 2.
			mRandomAccessFile.seek(mStartPos);
			mTargetLenToRead = mByteBuffer.length;
			// read may fill fewer bytes than asked, or return -1 at end of file; only
			// mByteLenFromFile bytes are decoded.
			mByteLenFromFile = mRandomAccessFile.read(mByteBuffer, 0, mTargetLenToRead);
			/***
			 *  读入的字节流，要分两种情况去解码
			 *  1、从文件开头，即起始指针为0,读入的字节流可以直接转换成字符串
			 *  2、非文件开头，即起始指针!=0,需要对原始字节流进行处理
			 *	
			 */
			if (mByteLenFromFile>0) {
				
				if (fileCodec.endsWith("utf-16")) {//unicode文件处理方式
					if (mStartPos==0){
						// At offset 0 the buffer already begins with the file's own header, so it
						// is decoded as is.
						mDecodedContent = new String(mByteBuffer, 0, mByteLenFromFile, fileCodec);
					} else{
						mDecodedContent = decodeByteArr(mByteBuffer, 0, mByteLenFromFile, fileCodec);
					}
				}else{//非utf-16处理方式	
					mDecodedContent = decodeByteArr(mByteBuffer, 0, mByteLenFromFile, fileCodec);
				}
			}
					
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			mDecodedContent = null;
			e.printStackTrace();		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mRandomAccessFile != null) {
				try {
					mRandomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Clearing the field makes the null check safe on the next call's finally, even if
				// that call's open throws.
				mRandomAccessFile = null;
			}
		}
		return mDecodedContent;
	}
   
    /**
     * 对字节流进行解码，需要根据类型对字节流做预处理
     */
    String decodeByteArr(byte[] byteBuffer,int byteOffset,int byteCount,String fileCodec){
    	// For "utf-16", a buffer whose first two bytes differ from the header is copied behind the
    	// header and decoded with byteCount + 2 bytes; for example, 100 read bytes decode as 102.
    	// For exactly "UTF-8", a leading EF BB BF signature is skipped: 10 bytes decode as 7,
    	// starting at byteOffset + 3. An unsupported codec returns null.
    	String decodedString = null;
		try { 	
			if (fileCodec.equals("utf-16")) {
				if (byteBuffer[0]!=fileHeaderBytes[0]||byteBuffer[1]!=fileHeaderBytes[1]) {				
					byte[] byteBufferCopy = new byte[byteBuffer.length+2];
					byteBufferCopy[0] = fileHeaderBytes[0]; byteBufferCopy[1] = fileHeaderBytes[1];
					for(int i=0; i<byteBuffer.length;i++){
						byteBufferCopy[2+i] = byteBuffer[i];
					}
					decodedString = new String(byteBufferCopy, byteOffset, byteCount+2, fileCodec);
				}else {
					decodedString = new String(byteBuffer, byteOffset, byteCount, fileCodec);
				}
			} else
				if (fileCodec.equals("UTF-8")) {
				if ((byteBuffer[byteOffset] == (byte)  0xEF)&&(byteBuffer[byteOffset+1] == (byte)  0xBB)&&(byteBuffer[byteOffset+2] == (byte)  0xBF)) {					
					decodedString = new String(byteBuffer, byteOffset+3, byteCount-3, fileCodec);
				}else {
					decodedString = new String(byteBuffer, byteOffset, byteCount, fileCodec);
				}
			} else{
				decodedString = new String(byteBuffer, byteOffset, byteCount, fileCodec);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return decodedString;
    }
	/**
	 * The encoding is detected again on every call, so a file changed between calls is decoded
	 * with its current encoding.
	 */
	public String getContent() {
		//获取文件编码方式
		mFileCodec = CommonUtils.detectFileEncoding(new File(mNotePathName));
		return getContent(mFileCodec);
	}
}
