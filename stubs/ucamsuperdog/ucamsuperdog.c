/*
 * Stand-in for libucamsuperdog.so, the speed-camera plug-in the app downloads (sicadog.zip): the
 * natives of com.britelix.carcamera.ucamservice.UCamSuperDog.
 *
 * start(path) reads the database file path (sicadog.mdb), plain text, one point a line:
 *   longitude,latitude,alarm type,speed limit
 * in degrees and km/h; blank lines and lines starting with '#' are skipped. Alarm types below 20
 * are speed cameras, 224 and up safety information (as the service's sounds and speech use them).
 * setgps(longitude, latitude, speed, bearing) looks for the nearest point within 1 km (the bearing
 * is not used: every point within 1 km counts as ahead) and, if there is one, calls back on the
 * calling thread onSuperDogMsgNative(type, distance in metres, speed limit); none when no point
 * is near.
 * The build links no libm, so cosine and square root are computed here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
	double lon, lat;
	int type, limit;
} point_t;

#define RAD (3.14159265358979 / 180)

static double cos_rad(double x)
{
	double x2 = x * x;
	return 1 - x2 / 2 * (1 - x2 / 12 * (1 - x2 / 30 * (1 - x2 / 56)));
}

static double sqrt_pos(double v)
{
	double s = v > 1 ? v : 1;
	int i;
	for (i = 0; i < 64; i++)
		s = (s + v / s) / 2;
	return s;
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static point_t *points;
static int count;
static int started;

JNIEXPORT jboolean JNICALL Java_com_britelix_carcamera_ucamservice_UCamSuperDog_start(JNIEnv *env, jobject thiz, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *fp = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!fp)
		return JNI_FALSE;
	char line[256];
	point_t p;
	pthread_mutex_lock(&lock);
	count = 0;
	while (fgets(line, sizeof(line), fp)) {
		if (line[0] == '#' || sscanf(line, "%lf , %lf , %d , %d", &p.lon, &p.lat, &p.type, &p.limit) != 4)
			continue;
		points = realloc(points, (count + 1) * sizeof(point_t));
		points[count++] = p;
	}
	started = 1;
	pthread_mutex_unlock(&lock);
	fclose(fp);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_britelix_carcamera_ucamservice_UCamSuperDog_stop(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	free(points);
	points = NULL;
	count = 0;
	started = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_britelix_carcamera_ucamservice_UCamSuperDog_isstart(JNIEnv *env, jobject thiz)
{
	return started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_britelix_carcamera_ucamservice_UCamSuperDog_setgps(JNIEnv *env, jobject thiz,
		jdouble lon, jdouble lat, jint speed, jfloat bearing)
{
	double best = 1000.5 * 1000.5, k = cos_rad(lat * RAD);
	int type = 0, limit = 0, i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < count; i++) {
		/* equirectangular distance in metres, squared */
		double x = (points[i].lon - lon) * RAD * k * 6371000;
		double y = (points[i].lat - lat) * RAD * 6371000;
		double d = x * x + y * y;
		if (d < best) {
			best = d;
			type = points[i].type;
			limit = points[i].limit;
		}
	}
	pthread_mutex_unlock(&lock);
	best = sqrt_pos(best);
	if (best > 1000)
		return;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "onSuperDogMsgNative", "(III)V");
	if (mid)
		(*env)->CallStaticVoidMethod(env, cls, mid, type, (jint)(best + 0.5), limit);
}
