/*
 * Stand-in for libvideo.so, the video plug-in the app downloads (libvideo.zip): the natives of
 * com.britelix.video.VideoManager and com.britelix.video.VideoRecorder.
 *
 * No encoding: a clip is the stream of JPEG frames (and PCM audio) it is given, in this container
 * (whatever the file name says, .avi or .mp4):
 *   header  "VCLP" | width (4 bytes, little-endian) | height (4 bytes, little-endian)
 *           (the first two int arguments of the begin call, as the app passes them)
 *   records type (4 bytes: "JPEG" or "PCM ") | length (4 bytes, little-endian) | data
 * Records carry no times. Join appends the records of each clip to one output (header of the
 * begin call; an input that is not such a clip fails); convert to mp4 and intercept copy the file
 * as it is (intercept does not cut).
 * The preview writes the first JPEG frame of a clip, or the first JPEG image found in any other
 * file (a plain JPEG, an MJPEG stream, an AVI), to the output file and returns 1 (0 on failure);
 * its position argument is not used.
 * saveMJpegFrame's length is its first int argument (RecorderPool passes the frame length there);
 * saveMp4Frame writes data[offset, offset + length) as JPEG when it starts with FF D8, else as PCM.
 * Handles are pointers to malloc'd structs; 0 means failure.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
	FILE *fp;
	char path[1024];
	pthread_mutex_t lock;
} clip_t;

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static unsigned int get32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int)p[3] << 24;
}

static jlong clip_begin(JNIEnv *env, jstring jpath, int width, int height)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *fp = fopen(path, "wb");
	clip_t *c = NULL;
	if (fp) {
		unsigned char hdr[12];
		memcpy(hdr, "VCLP", 4);
		put32(hdr + 4, width);
		put32(hdr + 8, height);
		fwrite(hdr, 1, 12, fp);
		c = calloc(1, sizeof(clip_t));
		c->fp = fp;
		snprintf(c->path, sizeof(c->path), "%s", path);
		pthread_mutex_init(&c->lock, NULL);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return (jlong)(intptr_t)c;
}

static jboolean clip_write(JNIEnv *env, jlong h, const char *type, jbyteArray data, int offset, int len)
{
	clip_t *c = (clip_t *)(intptr_t)h;
	if (!c || !data || offset < 0 || len <= 0)
		return JNI_FALSE;
	if (offset + len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data) - offset;
	if (len <= 0)
		return JNI_FALSE;
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned char *p = (unsigned char *)buf + offset;
	unsigned char rec[8];
	if (!type)
		type = (len > 1 && p[0] == 0xFF && p[1] == 0xD8) ? "JPEG" : "PCM ";
	memcpy(rec, type, 4);
	put32(rec + 4, len);
	pthread_mutex_lock(&c->lock);
	int ok = fwrite(rec, 1, 8, c->fp) == 8 && fwrite(p, 1, len, c->fp) == (size_t)len;
	pthread_mutex_unlock(&c->lock);
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static void clip_finish(jlong h, int cancel)
{
	clip_t *c = (clip_t *)(intptr_t)h;
	if (!c)
		return;
	fclose(c->fp);
	if (cancel)
		unlink(c->path);
	pthread_mutex_destroy(&c->lock);
	free(c);
}

/* copies in from offset skip to the end onto out */
static int copy_rest(FILE *in, long skip, FILE *out)
{
	char buf[65536];
	size_t n;
	if (fseek(in, skip, SEEK_SET) != 0)
		return 0;
	while ((n = fread(buf, 1, sizeof(buf), in)) > 0)
		if (fwrite(buf, 1, n, out) != n)
			return 0;
	return 1;
}

static jboolean copy_file(JNIEnv *env, jstring jin, jstring jout)
{
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	FILE *fi = fopen(in, "rb"), *fo = fi ? fopen(out, "wb") : NULL;
	int ok = fi && fo && copy_rest(fi, 0, fo);
	if (fo && fclose(fo) != 0)
		ok = 0;
	if (fi)
		fclose(fi);
	if (fo && !ok)
		unlink(out);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static unsigned char *read_all(const char *path, long *len)
{
	FILE *fp = fopen(path, "rb");
	unsigned char *buf = NULL;
	if (!fp)
		return NULL;
	if (fseek(fp, 0, SEEK_END) == 0 && (*len = ftell(fp)) > 0) {
		buf = malloc(*len);
		rewind(fp);
		if (fread(buf, 1, *len, fp) != (size_t)*len) {
			free(buf);
			buf = NULL;
		}
	}
	fclose(fp);
	return buf;
}

/* end (just past EOI) of the JPEG image starting with SOI at b[0], or len if it runs to the end */
static long jpeg_end(const unsigned char *b, long len)
{
	long i = 2;
	while (i + 4 <= len) {
		if (b[i] != 0xFF)
			return len;
		int m = b[i + 1];
		if (m == 0xFF) {
			i++;
			continue;
		}
		if (m == 0xD9)
			return i + 2;
		if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
			i += 2;
			continue;
		}
		i += 2 + (b[i + 2] << 8 | b[i + 3]);
		if (m == 0xDA) {
			/* entropy-coded data runs to the next marker other than stuffing or restart */
			while (i + 1 < len && !(b[i] == 0xFF && b[i + 1] != 0 && !(b[i + 1] >= 0xD0 && b[i + 1] <= 0xD7)))
				i++;
		}
	}
	return len;
}

JNIEXPORT jlong JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMp4Begin(JNIEnv *env, jobject thiz,
		jstring path, jint width, jint height, jint bitRate, jint frameRate, jint sampleRate, jint channels)
{
	return clip_begin(env, path, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMp4Frame(JNIEnv *env, jobject thiz,
		jlong h, jbyteArray data, jint offset, jint length, jint totalSize, jint frameType)
{
	return clip_write(env, h, NULL, data, offset, length);
}

JNIEXPORT void JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMp4Finish(JNIEnv *env, jobject thiz,
		jlong h, jint cancel)
{
	clip_finish(h, cancel);
}

JNIEXPORT jlong JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegBegin(JNIEnv *env, jobject thiz,
		jstring path, jint width, jint height)
{
	return clip_begin(env, path, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegFrame(JNIEnv *env, jobject thiz,
		jlong h, jbyteArray data, jint length, jint a, jint b, jint c)
{
	return clip_write(env, h, "JPEG", data, 0, length);
}

JNIEXPORT void JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegFinish(JNIEnv *env, jobject thiz, jlong h)
{
	clip_finish(h, 0);
}

JNIEXPORT jlong JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegPcmBegin(JNIEnv *env, jobject thiz,
		jstring path, jint width, jint height, jint a, jint b, jint c)
{
	return clip_begin(env, path, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegPcmFrame(JNIEnv *env, jobject thiz,
		jlong h, jbyteArray data, jint size)
{
	return clip_write(env, h, "JPEG", data, 0, size);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegPcmAudio(JNIEnv *env, jobject thiz,
		jlong h, jbyteArray data, jint size)
{
	return clip_write(env, h, "PCM ", data, 0, size);
}

JNIEXPORT void JNICALL Java_com_britelix_video_VideoRecorder_nativeSaveMJpegPcmFinish(JNIEnv *env, jobject thiz, jlong h)
{
	clip_finish(h, 0);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoManager_nativeMediaIntercept(JNIEnv *env, jobject thiz,
		jstring in, jstring out, jlong fromTime, jlong endTime)
{
	return copy_file(env, in, out);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoManager_nativeConvertToMp4(JNIEnv *env, jobject thiz,
		jstring in, jstring out, jint camId, jint width, jlong startTime, jlong endTime)
{
	return copy_file(env, in, out);
}

JNIEXPORT jlong JNICALL Java_com_britelix_video_VideoManager_nativeJoinMJpegBegin(JNIEnv *env, jobject thiz,
		jstring out, jint width, jint height)
{
	return clip_begin(env, out, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_video_VideoManager_nativeJoinMJpegFile(JNIEnv *env, jobject thiz,
		jlong h, jstring jin)
{
	clip_t *c = (clip_t *)(intptr_t)h;
	if (!c)
		return JNI_FALSE;
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	FILE *fi = fopen(in, "rb");
	char hdr[12];
	int ok = fi && fread(hdr, 1, 12, fi) == 12 && memcmp(hdr, "VCLP", 4) == 0;
	if (ok) {
		pthread_mutex_lock(&c->lock);
		ok = copy_rest(fi, 12, c->fp);
		pthread_mutex_unlock(&c->lock);
	}
	if (fi)
		fclose(fi);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_britelix_video_VideoManager_nativeJoinMJpegFinish(JNIEnv *env, jobject thiz, jlong h)
{
	clip_finish(h, 0);
}

JNIEXPORT jint JNICALL Java_com_britelix_video_VideoManager_nativeGetPreView(JNIEnv *env, jobject thiz,
		jstring jin, jstring jout, jint camId, jint width, jint pos)
{
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	long len = 0, start = -1, end = 0, i;
	unsigned char *b = read_all(in, &len);
	if (b && len >= 12 && memcmp(b, "VCLP", 4) == 0) {
		for (i = 12; i + 8 <= len; i += 8 + get32(b + i + 4)) {
			if (memcmp(b + i, "JPEG", 4) == 0) {
				start = i + 8;
				end = start + get32(b + i + 4);
				break;
			}
		}
	} else if (b) {
		for (i = 0; i + 2 < len; i++) {
			if (b[i] == 0xFF && b[i + 1] == 0xD8 && b[i + 2] == 0xFF) {
				start = i;
				end = i + jpeg_end(b + i, len - i);
				break;
			}
		}
	}
	int ret = 0;
	if (start >= 0 && end <= len) {
		FILE *fo = fopen(out, "wb");
		if (fo) {
			ret = fwrite(b + start, 1, end - start, fo) == (size_t)(end - start);
			if (fclose(fo) != 0)
				ret = 0;
		}
	}
	free(b);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	return ret;
}
