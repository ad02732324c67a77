/*
 * Declares the JNI entry points, which are implemented in native code. AudioRec calls the audio
 * ones in order: open, config data, per-block encode, close.
 */
package com.tallelio.webcam.lib;

public class NativeLib
{
	// JNI: C/C++ methods
   public native byte[] GetHeaders(String vp8_fn);
   public native int GetTI(byte[] input, int input_len, byte[] timeIn, int timeIn_len);
   public native int FindSC(byte[] input, int startIdx, int size);
   public native int AudioOpen();
   public native void AudioClose();
   public native int AudioConfigData(byte[] data, int dataLen);
   public native int AudioEncode(byte[] input, int inputLen, byte[] output, int outputLen);   
}
