/*
 * Stand-in for the native library "udid" behind com.melteno.shandianxia.util.NativeMachine.
 * The real library hides the folder and the file name of the device id file; this one hides
 * nothing and returns the values of two settings, the environment variables UDID_DIR and
 * UDID_NAME (README, .ci/run and the test configuration give them).
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name)
{
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_melteno_shandianxia_util_NativeMachine_getName(JNIEnv *env, jclass clazz)
{
	return setting(env, "UDID_NAME");
}

JNIEXPORT jstring JNICALL Java_com_melteno_shandianxia_util_NativeMachine_getPath(JNIEnv *env, jclass clazz)
{
	return setting(env, "UDID_DIR");
}
