/*
 * Stand-in for libhnplayer, the player engine (a decoder and renderer) that is not part of this
 * project. It plays uncompressed PCM WAV files (8 or 16 bit, mono or stereo) from a path on disk,
 * in real time, through PlayUtil's callbacks: events by notify, progress by playedDuration,
 * frames by flipBuffers (about 25 a second, shown on the thread that calls PlayerOK) and samples
 * by audioInit and the audio thread. Times are whole seconds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { STATUS_PREPARE = 100, STATUS_PAUSEING, STATUS_OPENING, STATUS_PLAYING, STATUS_STOP, STATUS_STOPPED,
	STATUS_EXIT };
enum { EVENT_NOTFOUND = 201, EVENT_ERROR, EVENT_OPEN, EVENT_PLAY, EVENT_EOF, EVENT_STOP, EVENT_STOPPED,
	EVENT_EXIT, EVENT_PHOTOGRAPH_FINISH, EVENT_PHOTOGRAPH_FAIL };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static jclass playUtil;           /* PlayUtil, whose static methods are the callbacks */
static char *initString;          /* what PlayerInit was given */
static int status, ended, playLoop, audioOpen;
static int viewWidth, viewHeight;

/* The open item: its PCM data, format and read point */
static unsigned char *data;
static long dataSize, readPoint, byteRate;
static int sampleRate, channels, bits, duration;
static jobject audioBuffer;       /* the array audioInit returned */

static void callVoid(JNIEnv *env, const char *name)
{
	if (playUtil)
		(*env)->CallStaticVoidMethod(env, playUtil, (*env)->GetStaticMethodID(env, playUtil, name, "()V"));
}

static void notify(JNIEnv *env, int what)
{
	if (playUtil)
		(*env)->CallStaticVoidMethod(env, playUtil, (*env)->GetStaticMethodID(env, playUtil, "notify", "(I)V"), what);
}

static int locked(const int *value)
{
	pthread_mutex_lock(&lock);
	int copy = *value;
	pthread_mutex_unlock(&lock);
	return copy;
}

static void setStatus(int value)
{
	pthread_mutex_lock(&lock);
	status = value;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

static void endSession(int value)
{
	pthread_mutex_lock(&lock);
	status = value;
	ended = 1;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long le32(const unsigned char *p) { return le16(p) | (unsigned long) le16(p + 2) << 16; }

/* Reads a RIFF/WAVE file of PCM samples; answers 0, EVENT_NOTFOUND or EVENT_ERROR. */
static int openWav(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f) return EVENT_NOTFOUND;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	unsigned char *file = malloc(size > 0 ? size : 1);
	rewind(f);
	size = fread(file, 1, size, f);
	fclose(f);
	if (size < 12 || memcmp(file, "RIFF", 4) || memcmp(file + 8, "WAVE", 4)) {
		free(file);
		return EVENT_ERROR;
	}
	int format = 0, ch = 0, rate = 0, bps = 0;
	long at = 12, start = -1, length = 0;
	while (at + 8 <= size && start < 0) {
		unsigned long chunk = le32(file + at + 4);
		if (!memcmp(file + at, "fmt ", 4) && chunk >= 16 && at + 24 <= size) {
			format = le16(file + at + 8);
			ch = le16(file + at + 10);
			rate = le32(file + at + 12);
			bps = le16(file + at + 22);
		} else if (!memcmp(file + at, "data", 4)) {
			start = at + 8;
			length = chunk < (unsigned long) (size - start) ? (long) chunk : size - start;
		}
		at += 8 + chunk + (chunk & 1);
	}
	if (format != 1 || (ch != 1 && ch != 2) || (bps != 8 && bps != 16) || rate <= 0 || start < 0) {
		free(file);
		return EVENT_ERROR;
	}
	pthread_mutex_lock(&lock);
	free(data);
	data = malloc(length > 0 ? length : 1);
	memcpy(data, file + start, length);
	free(file);
	channels = ch;
	bits = bps;
	sampleRate = rate;
	byteRate = (long) rate * ch * (bps / 8);
	dataSize = length - length % (ch * (bps / 8));
	readPoint = 0;
	duration = dataSize / byteRate;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvevex_player_PlayUtil_PlayerInit(JNIEnv *env, jclass cls, jstring str)
{
	if (!playUtil) playUtil = (*env)->NewGlobalRef(env, cls);
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	free(initString);
	initString = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_nativeInit(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	status = STATUS_PREPARE;
	ended = 0;
	readPoint = dataSize = duration = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zenvevex_player_PlayUtil_PlayerOK(JNIEnv *env, jclass cls, jstring url, jstring param)
{
	const char *path = (*env)->GetStringUTFChars(env, url, NULL);
	int error = openWav(path);
	(*env)->ReleaseStringUTFChars(env, url, path);
	if (error) {
		setStatus(STATUS_STOPPED);
		notify(env, error);
		return error;
	}
	setStatus(STATUS_OPENING);
	notify(env, EVENT_OPEN);
	(*env)->CallStaticBooleanMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "createGLContext", "(II)Z"), 2, 0);
	jobject buffer = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "audioInit", "(IZZI)Ljava/lang/Object;"),
			sampleRate, bits == 16, channels == 2, sampleRate / 25);
	pthread_mutex_lock(&lock);
	audioBuffer = (*env)->NewGlobalRef(env, buffer);
	audioOpen = 1;
	if (!ended) status = STATUS_PLAYING;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
	notify(env, EVENT_PLAY);

	jmethodID playedDuration = (*env)->GetStaticMethodID(env, cls, "playedDuration", "(JJ)V");
	jmethodID flipBuffers = (*env)->GetStaticMethodID(env, cls, "flipBuffers", "()V");
	long lastSecond = -1;
	int eof = 0;
	for (;;) {
		pthread_mutex_lock(&lock);
		if (!ended && readPoint >= dataSize) {
			if (playLoop) readPoint = 0;
			else ended = eof = 1;
			pthread_cond_broadcast(&wake);
		}
		int stop = ended;
		long second = readPoint / byteRate;
		pthread_mutex_unlock(&lock);
		if (stop) break;
		if (second != lastSecond) {
			lastSecond = second;
			(*env)->CallStaticVoidMethod(env, cls, playedDuration, (jlong) second, (jlong) duration);
		}
		(*env)->CallStaticVoidMethod(env, cls, flipBuffers);
		struct timespec frame = { 0, 40000000 };
		nanosleep(&frame, NULL);
	}
	if (eof) notify(env, EVENT_EOF);
	pthread_mutex_lock(&lock);
	audioOpen = 0;
	pthread_mutex_unlock(&lock);
	callVoid(env, "audioQuit");
	pthread_mutex_lock(&lock);
	(*env)->DeleteGlobalRef(env, audioBuffer);
	audioBuffer = NULL;
	status = STATUS_STOPPED;
	pthread_mutex_unlock(&lock);
	notify(env, EVENT_STOPPED);
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_nativeRunAudioThread(JNIEnv *env, jclass cls)
{
	jmethodID writeShort = (*env)->GetStaticMethodID(env, cls, "audioWriteShortBuffer", "([S)V");
	jmethodID writeByte = (*env)->GetStaticMethodID(env, cls, "audioWriteByteBuffer", "([B)V");
	unsigned char *chunk = NULL;
	long chunkBytes = 0;
	struct timespec deadline;
	int waited = 1;
	pthread_mutex_lock(&lock);
	for (;;) {
		/* The array comes after this thread starts; nothing is read while paused or at the end. */
		while (!ended && (!audioBuffer || status != STATUS_PLAYING || readPoint >= dataSize)) {
			pthread_cond_wait(&wake, &lock);
			waited = 1;
		}
		if (ended) break;
		if (!chunk) {
			chunkBytes = (*env)->GetArrayLength(env, audioBuffer) * (bits / 8);
			chunk = malloc(chunkBytes);
		}
		long n = dataSize - readPoint < chunkBytes ? dataSize - readPoint : chunkBytes;
		memcpy(chunk, data + readPoint, n);
		memset(chunk + n, bits == 8 ? 0x80 : 0, chunkBytes - n);
		readPoint += n;
		jobject buffer = (*env)->NewLocalRef(env, audioBuffer);
		pthread_mutex_unlock(&lock);

		if (bits == 16) {
			(*env)->SetShortArrayRegion(env, buffer, 0, chunkBytes / 2, (const jshort *) chunk);
			(*env)->CallStaticVoidMethod(env, cls, writeShort, buffer);
		} else {
			(*env)->SetByteArrayRegion(env, buffer, 0, chunkBytes, (const jbyte *) chunk);
			(*env)->CallStaticVoidMethod(env, cls, writeByte, buffer);
		}
		(*env)->DeleteLocalRef(env, buffer);

		/* Paced to the sample rate: the next chunk is due when this one has played. */
		if (waited) clock_gettime(CLOCK_REALTIME, &deadline);
		waited = 0;
		long long due = deadline.tv_nsec + (long long) (chunkBytes / (channels * (bits / 8))) * 1000000000LL / sampleRate;
		deadline.tv_sec += due / 1000000000LL;
		deadline.tv_nsec = due % 1000000000LL;
		pthread_mutex_lock(&lock);
		while (!ended && status == STATUS_PLAYING
				&& pthread_cond_timedwait(&wake, &lock, &deadline) == 0) {
		}
	}
	pthread_mutex_unlock(&lock);
	free(chunk);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_PlayerPause(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (status == STATUS_PLAYING) status = STATUS_PAUSEING;
	else if (status == STATUS_PAUSEING) status = STATUS_PLAYING;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_nativePause(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (status == STATUS_PLAYING) status = STATUS_PAUSEING;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_nativeResume(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (status == STATUS_PAUSEING) status = STATUS_PLAYING;
	pthread_cond_broadcast(&wake);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_PlayerExit(JNIEnv *env, jclass cls)
{
	endSession(STATUS_EXIT);
	notify(env, EVENT_EXIT);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_nativeQuit(JNIEnv *env, jclass cls)
{
	free(initString);
	initString = NULL;
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_PlayerDone(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	free(data);
	data = NULL;
	dataSize = readPoint = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_PlayerResize(JNIEnv *env, jclass cls, jint x, jint y)
{
	viewWidth = x;
	viewHeight = y;
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_onNativeResize(JNIEnv *env, jclass cls, jint x, jint y, jint format)
{
	viewWidth = x;
	viewHeight = y;
}

JNIEXPORT jstring JNICALL Java_com_zenvevex_player_PlayUtil_getCopyrightInfo(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "HnPlayer engine stand-in: PCM WAV playback");
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_videoTrack(JNIEnv *env, jclass cls, jbyteArray bytes, jint length)
{
	callVoid(env, "flipBuffers");
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_PlayUtil_audioTrack(JNIEnv *env, jclass cls, jbyteArray bytes, jint length)
{
	pthread_mutex_lock(&lock);
	if (audioOpen) {
		jbyteArray fed = (*env)->NewByteArray(env, length);
		jbyte *chars = (*env)->GetByteArrayElements(env, bytes, NULL);
		(*env)->SetByteArrayRegion(env, fed, 0, length, chars);
		(*env)->ReleaseByteArrayElements(env, bytes, chars, JNI_ABORT);
		(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "audioWriteByteBuffer", "([B)V"), fed);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_zenvevex_player_HnPlayer_isPlaying(JNIEnv *env, jobject thiz)
{
	return locked(&status) == STATUS_PLAYING;
}

JNIEXPORT jint JNICALL Java_com_zenvevex_player_HnPlayer_getPlayStatus(JNIEnv *env, jobject thiz)
{
	return locked(&status);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_stop(JNIEnv *env, jobject thiz)
{
	notify(env, EVENT_STOP);
	endSession(STATUS_STOP);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_setPlayLoop(JNIEnv *env, jobject thiz, jint loop)
{
	pthread_mutex_lock(&lock);
	playLoop = loop != 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_setPosition(JNIEnv *env, jobject thiz, jint position)
{
	pthread_mutex_lock(&lock);
	if (byteRate > 0 && dataSize > 0) {
		long second = position < 0 ? 0 : position > duration ? duration : position;
		readPoint = second * byteRate;
		pthread_cond_broadcast(&wake);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zenvevex_player_HnPlayer_getPosition(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int second = byteRate > 0 ? readPoint / byteRate : 0;
	pthread_mutex_unlock(&lock);
	return second;
}

JNIEXPORT jint JNICALL Java_com_zenvevex_player_HnPlayer_getDuration(JNIEnv *env, jobject thiz)
{
	return locked(&duration);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_clearScreen(JNIEnv *env, jobject thiz)
{
	callVoid(env, "flipBuffers");
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_photograph(JNIEnv *env, jobject thiz)
{
	int current = locked(&status);
	notify(env, current == STATUS_PLAYING || current == STATUS_PAUSEING ? EVENT_PHOTOGRAPH_FINISH : EVENT_PHOTOGRAPH_FAIL);
}

JNIEXPORT void JNICALL Java_com_zenvevex_player_HnPlayer_resize(JNIEnv *env, jobject thiz, jint width, jint height)
{
	viewWidth = width;
	viewHeight = height;
}
