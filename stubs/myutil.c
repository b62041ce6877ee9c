/*
 * Stand-in for libmyutil, a part of the player engine that is not in this project: the engine's
 * asset set-up has nothing to prepare here, so initAssetsRes answers 0.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_zenvevex_player_PlayUtil_initAssetsRes(JNIEnv *env, jclass cls, jobject ctx)
{
	return 0;
}
