/*
 * The native part of com.tallelio.webcam.lib.NativeLib: the start code search that StreamHandler
 * cuts NAL units with, and the AAC encoder (VisualOn's, Debian's libvo-aacenc) that AudioRec uses:
 * 44100 Hz mono 16-bit input, 1024 samples a frame, raw AAC-LC frames out.
 */
#include <jni.h>
#include <string.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#define SAMPLE_RATE	44100
#define CHANNELS	1
#define BIT_RATE	64000

static VO_AUDIO_CODECAPI	codecApi;
static VO_HANDLE			codec = NULL;
static VO_MEM_OPERATOR		memOperator = { cmnMemAlloc, cmnMemFree, cmnMemSet, cmnMemCopy, cmnMemCheck };

/* Index of the first 00 00 01 in input[startIdx..size), or -1. */
JNIEXPORT jint JNICALL Java_com_tallelio_webcam_lib_NativeLib_FindSC(JNIEnv *env, jobject obj, jbyteArray input, jint startIdx, jint size)
{
	jint i, scIdx = -1;
	jbyte *buffer = (*env)->GetPrimitiveArrayCritical(env, input, NULL);

	for (i = startIdx; i < size - 2; i++)
	{
		if (buffer[i] == 0 && buffer[i+1] == 0 && buffer[i+2] == 1)
		{
			scIdx = i;
			break;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, input, buffer, JNI_ABORT);
	return scIdx;
}

/* 0 once the encoder is ready. */
JNIEXPORT jint JNICALL Java_com_tallelio_webcam_lib_NativeLib_AudioOpen(JNIEnv *env, jobject obj)
{
	AACENC_PARAM param;
	VO_CODEC_INIT_USERDATA userData;

	if (codec != NULL)
		return 0;
	voGetAACEncAPI(&codecApi);
	memset(&userData, 0, sizeof(userData));
	userData.memflag = VO_IMF_USERMEMOPERATOR;
	userData.memData = &memOperator;
	if (codecApi.Init(&codec, VO_AUDIO_CodingAAC, &userData) != VO_ERR_NONE)
	{
		codec = NULL;
		return -1;
	}
	memset(&param, 0, sizeof(param));
	param.sampleRate = SAMPLE_RATE;
	param.bitRate = BIT_RATE;
	param.nChannels = CHANNELS;
	param.adtsUsed = 0;
	if (codecApi.SetParam(codec, VO_PID_AAC_ENCPARAM, &param) != VO_ERR_NONE)
	{
		codecApi.Uninit(codec);
		codec = NULL;
		return -1;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_tallelio_webcam_lib_NativeLib_AudioClose(JNIEnv *env, jobject obj)
{
	if (codec != NULL)
		codecApi.Uninit(codec);
	codec = NULL;
}

/* The 2-byte AudioSpecificConfig: AAC-LC (2), 44100 Hz (index 4), 1 channel. */
JNIEXPORT jint JNICALL Java_com_tallelio_webcam_lib_NativeLib_AudioConfigData(JNIEnv *env, jobject obj, jbyteArray data, jint dataLen)
{
	jbyte config[2] = { (2 << 3) | (4 >> 1), (jbyte) (((4 & 1) << 7) | (CHANNELS << 3)) };

	if (dataLen < 2)
		return -1;
	(*env)->SetByteArrayRegion(env, data, 0, 2, config);
	return 2;
}

/* Encodes one frame (1024 16-bit samples); the number of AAC bytes written, or -1. */
JNIEXPORT jint JNICALL Java_com_tallelio_webcam_lib_NativeLib_AudioEncode(JNIEnv *env, jobject obj, jbyteArray input, jint inputLen, jbyteArray output, jint outputLen)
{
	VO_CODECBUFFER in, out;
	VO_AUDIO_OUTPUTINFO info;
	VO_U32 result;
	jbyte *inBuf, *outBuf;

	if (codec == NULL)
		return -1;
	inBuf = (*env)->GetByteArrayElements(env, input, NULL);
	outBuf = (*env)->GetByteArrayElements(env, output, NULL);
	in.Buffer = (VO_PBYTE) inBuf;
	in.Length = inputLen;
	out.Buffer = (VO_PBYTE) outBuf;
	out.Length = outputLen;
	codecApi.SetInputData(codec, &in);
	result = codecApi.GetOutputData(codec, &out, &info);
	(*env)->ReleaseByteArrayElements(env, input, inBuf, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, outBuf, 0);
	return result == VO_ERR_NONE ? (jint) out.Length : -1;
}
