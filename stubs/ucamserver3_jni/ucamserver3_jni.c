/*
 * Stands in for the USB camera's native library libucamserver3_jni.so: the natives of
 * com.britelix.carcamera.ucamservice.UCamDevice, calling its on...Native methods back as the camera
 * would. The camera is the folder given to startdevice (its card):
 *   CARD/front/, CARD/rear/  videos (.avi) and photos (.jpg) of the front and rear camera, named
 *                            PPPPYYYY_MM_DD_hh_mm_ss_[SSLY_]NNNN.ext: PPPP is MOVI (video), PICT
 *                            (photo) or LOCK (protected), NNNN the id (numbered per folder).
 *   CARD/frame.jpg           the camera's picture now (getjpegdata, photos, video thumbnails).
 *   CARD/state               what the hardware signals, key=value lines. A thread reads it every
 *                            100 ms and raises onStatusChangeNative(0) when it changes; keys that a
 *                            rewrite leaves out keep their value. Commands that change the hardware
 *                            write it back, taking in lines written to it since the last read.
 *                            Removing CARD stops the device (onStopNative).
 * State keys (default when missing; every getter gives 0, false or "" while the device is stopped):
 *   sdstatus=1  getsdstatus (0 no card, 1 normal, 2 full, 3 error); ishassd is sdstatus != 0
 *   sdsize      getsdsize in MB (default: size of the card's file system)
 *   record=0 isrecord, mic=1 ismic, front=1 isfrontcamera, doublecamera (default: CARD/rear exists)
 *   ldw=0 pztx=0 lightdark=0 ldwleft=0 ldwright=0 showadas=0   driver-assistance signals
 *   processfile=0 daoche=0 (reverse gear) gsensor=1 lockfile=0 tlvssly=0 batssly=0 samescreen=0
 *   thumb=1 (issupportthumb), batinfo= (getsslybatinfo bytes, comma separated, e.g. 12,6)
 *   battery=24  value for onCurBatInfoNative (command 50; the app shows it as value/10+10 volts)
 *   version=UCAM-1.0, deviceid (default: the card folder's name)
 *   setN=value, textN=text   last value and text of every other command N (settings; 19 time, 32 GPS)
 * Commands (sendcommand): 0 device info (status change), 1/2 record on (needs sdstatus 1; clears
 * lockfile) / off, 3 photo (PICT file, camera clock, content of frame.jpg), 4 lock the newest video
 * of the current camera (sets lockfile), 5 file list, 6 play, 7 pause/resume, 8 stop, 17 format,
 * 19 set the clock (text: epoch seconds; without one, or 0, the system's time), 20 delete (LOCK
 * files stay), 21 protect, 22 unprotect (MOVI/PICT), 23 media info (onAudioSeekTimeNative), 29
 * onVersionNative, 30/31 fast forward/back (value: speed), 34 value 1 rear, 0 front, 48 seek
 * (seconds), 50 battery, 57 thumbnail; file commands take the id and the mode bits as
 * UCamDevice.sendFileCmd packs them.
 * File list (5): one onFileListNative with the bare names of the mode's files, newest first, joined
 * by "\n"; "done" alone when there are none (the app adds every reply with names to its list again).
 * Playback (6): a video's sound is its bytes read as 32 kHz mono 16-bit PCM, so its length is
 * size/64000 seconds rounded up (at least 1), sent with onAudioTotalTimeNative; while playing, the
 * watching thread gives each second, from second 0 half a second after the command, as
 * onAudioSeekTimeNative(position) and, at normal speed, that second to onAudioDataNative.
 * Thumbnail (57): DATAPATH/thumb/thumb<mode>_<id>.jpgs (id without leading zeros), a copy of the
 * photo, or of frame.jpg for a video.
 * Phone client: startserver listens on 127.0.0.1 (ephemeral port), one client at a time; on connect
 * onConnectClientBeginNative then onConnectClientReadyNative, onConnectClientEndNative when it
 * leaves. Text lines, '\n' ended:
 *   to the client:    CMD <index> <value> [<text>]           (commands 70000 and above)
 *   from the client:  STATUS <a> <b> <text>                  -> onUserStatusChangeNative(a, b, text)
 *                     CLIENT <text>                          -> onClientChangedNative(text)
 *                     DOWNLOAD <type> <name>                 -> onDownLoadNative(name, type)
 *                     DOWNFILE <camera> <type> <path>        -> onDownFileBeginNative(path, camera, type)
 * Logs: sendlog writes "tag: msg" to standard error when priority >= the level (setloglevel, 0 at
 * first), appends it to the initfilelog file and sends it as a UDP datagram to initnetlog(port,
 * IPv4 address). init refuses the placeholder licence; the library works either way.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <unistd.h>
#include <errno.h>
#include <time.h>
#include <dirent.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define FN(name) Java_com_britelix_carcamera_ucamservice_UCamDevice_##name
#define NAMELEN 64
#define PCM_SECOND 64000
#define MAXKEYS 128

typedef char name_t[NAMELEN];

static const unsigned char tiny_jpeg[] = {
	0xff,0xd8,0xff,0xe0,0x00,0x10,0x4a,0x46,0x49,0x46,0x00,0x01,0x02,0x00,0x00,0x01,
	0x00,0x01,0x00,0x00,0xff,0xdb,0x00,0x43,0x00,0x08,0x06,0x06,0x07,0x06,0x05,0x08,
	0x07,0x07,0x07,0x09,0x09,0x08,0x0a,0x0c,0x14,0x0d,0x0c,0x0b,0x0b,0x0c,0x19,0x12,
	0x13,0x0f,0x14,0x1d,0x1a,0x1f,0x1e,0x1d,0x1a,0x1c,0x1c,0x20,0x24,0x2e,0x27,0x20,
	0x22,0x2c,0x23,0x1c,0x1c,0x28,0x37,0x29,0x2c,0x30,0x31,0x34,0x34,0x34,0x1f,0x27,
	0x39,0x3d,0x38,0x32,0x3c,0x2e,0x33,0x34,0x32,0xff,0xc0,0x00,0x0b,0x08,0x00,0x08,
	0x00,0x08,0x01,0x01,0x11,0x00,0xff,0xc4,0x00,0x1f,0x00,0x00,0x01,0x05,0x01,0x01,
	0x01,0x01,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x04,
	0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x10,0x00,0x02,0x01,0x03,
	0x03,0x02,0x04,0x03,0x05,0x05,0x04,0x04,0x00,0x00,0x01,0x7d,0x01,0x02,0x03,0x00,
	0x04,0x11,0x05,0x12,0x21,0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,
	0x81,0x91,0xa1,0x08,0x23,0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,
	0x82,0x09,0x0a,0x16,0x17,0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,
	0x36,0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,
	0x56,0x57,0x58,0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,
	0x76,0x77,0x78,0x79,0x7a,0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,
	0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,
	0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,
	0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,0xe3,0xe4,0xe5,0xe6,
	0xe7,0xe8,0xe9,0xea,0xf1,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa,0xff,0xda,
	0x00,0x08,0x01,0x01,0x00,0x00,0x3f,0x00,0xf9,0xfe,0xbf,0xff,0xd9,
};

static JavaVM *jvm;
static jclass cls;
enum { M_START, M_STOP, M_VERSION, M_STATUS, M_FILELIST, M_AUDIO, M_TOTAL, M_SEEK, M_DOWNFILE,
	M_CBEGIN, M_CREADY, M_CEND, M_CCHANGED, M_USER, M_DOWNLOAD, M_BAT, M_COUNT };
static const char *mdef[M_COUNT][2] = {
	{"onStartNative", "()V"}, {"onStopNative", "()V"}, {"onVersionNative", "()V"},
	{"onStatusChangeNative", "(I)V"}, {"onFileListNative", "(Ljava/lang/String;I)V"},
	{"onAudioDataNative", "([BI)V"}, {"onAudioTotalTimeNative", "(I)V"},
	{"onAudioSeekTimeNative", "(I)V"}, {"onDownFileBeginNative", "(Ljava/lang/String;II)V"},
	{"onConnectClientBeginNative", "()V"}, {"onConnectClientReadyNative", "()V"},
	{"onConnectClientEndNative", "()V"}, {"onClientChangedNative", "(Ljava/lang/String;)V"},
	{"onUserStatusChangeNative", "(IILjava/lang/String;)V"},
	{"onDownLoadNative", "(Ljava/lang/String;I)V"}, {"onCurBatInfoNative", "(I)V"}};
static jmethodID mid[M_COUNT];

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;	/* device state and playback */
static pthread_mutex_t cmu = PTHREAD_MUTEX_INITIALIZER;	/* client socket */
static pthread_mutex_t lmu = PTHREAD_MUTEX_INITIALIZER;	/* logs */

static volatile int started;
static pthread_t watcher;
static char card[1024], datapath[1024], statebuf[40000];
static char keys[MAXKEYS][32], vals[MAXKEYS][256];
static int nkeys;
static time_t clock_base, clock_set;
static int playing, paused, play_pos, play_total, play_speed, play_dir, play_first;
static long long play_next;
static char play_path[1200];

static int srv_fd = -1, cli_fd = -1, srv_port;
static volatile int srv_running;
static pthread_t srv_thread;

static int log_level;
static FILE *log_file;
static int net_fd = -1;
static struct sockaddr_in net_addr;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

/* The class as Java's loader sees it: FindClass on a native thread would find another copy. */
static void take_class(JNIEnv *env, jobject thiz)
{
	jclass c;
	int i;
	if (cls)
		return;
	c = (*env)->GetObjectClass(env, thiz);
	for (i = 0; i < M_COUNT; i++)
		mid[i] = (*env)->GetStaticMethodID(env, c, mdef[i][0], mdef[i][1]);
	cls = (*env)->NewGlobalRef(env, c);
	(*env)->DeleteLocalRef(env, c);
}

static JNIEnv *attach(char *name)
{
	JavaVMAttachArgs args = {JNI_VERSION_1_6, name, NULL};
	JNIEnv *env = NULL;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &args);
	return env;
}

static void call(JNIEnv *env, int m, ...)
{
	va_list ap;
	if (!cls || !env)
		return;
	va_start(ap, m);
	(*env)->CallStaticVoidMethodV(env, cls, mid[m], ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void getstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, n, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static char *read_all(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	char *buf = NULL;
	long n;
	if (!f)
		return NULL;
	if (!fseek(f, 0, SEEK_END) && (n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)) {
		buf = malloc(n + 1);
		if (buf && fread(buf, 1, n, f) != (size_t)n) {
			free(buf);
			buf = NULL;
		}
		if (buf) {
			buf[n] = 0;
			if (len)
				*len = n;
		}
	}
	fclose(f);
	return buf;
}

static int write_all(const char *path, const char *data, long len)
{
	FILE *f = fopen(path, "wb");
	int ok;
	if (!f)
		return -1;
	ok = fwrite(data, 1, len, f) == (size_t)len;
	return (fclose(f) == 0 && ok) ? 0 : -1;
}

static void mkdirs(char *path)
{
	char *p;
	for (p = path + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(path, 0755);
			*p = '/';
		}
	mkdir(path, 0755);
}

/* The camera's picture: frame.jpg of the card, else a small grey JPEG. */
static char *frame(long *len)
{
	char path[1100], *d;
	snprintf(path, sizeof path, "%s/frame.jpg", card);
	d = read_all(path, len);
	if (!d && (d = malloc(sizeof tiny_jpeg)) != NULL) {
		memcpy(d, tiny_jpeg, sizeof tiny_jpeg);
		*len = sizeof tiny_jpeg;
	}
	return d;
}

/* state store; the functions below up to geti expect mu held */
static int find_key(const char *k)
{
	int i;
	for (i = 0; i < nkeys; i++)
		if (!strcmp(keys[i], k))
			return i;
	return -1;
}

static void set_key(const char *k, const char *v)
{
	int i = find_key(k);
	if (i < 0) {
		if (nkeys == MAXKEYS || strlen(k) >= sizeof keys[0])
			return;
		i = nkeys++;
		strcpy(keys[i], k);
	}
	snprintf(vals[i], sizeof vals[i], "%s", v);
}

static void set_int(const char *k, int v)
{
	char b[16];
	snprintf(b, sizeof b, "%d", v);
	set_key(k, b);
}

static void merge(char *text)
{
	char *line, *save, *eq;
	for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		line[strcspn(line, "\r")] = 0;
		if ((eq = strchr(line, '=')) != NULL) {
			*eq = 0;
			set_key(line, eq + 1);
		}
	}
}

static int unseen;	/* lines written to the state file that the watcher has not raised yet */

/* Takes in what was written to the state file since the watcher last read it, before a rewrite. */
static void take_unseen(void)
{
	char path[1100], *text;
	snprintf(path, sizeof path, "%s/state", card);
	if ((text = read_all(path, NULL)) != NULL && strcmp(text, statebuf)) {
		merge(text);
		unseen = 1;
	}
	free(text);
}

static void save_state(void)
{
	char path[1100], tmp[1100];
	size_t n = 0;
	int i;
	statebuf[0] = 0;
	for (i = 0; i < nkeys && n < sizeof statebuf; i++)
		n += snprintf(statebuf + n, sizeof statebuf - n, "%s=%s\n", keys[i], vals[i]);
	snprintf(path, sizeof path, "%s/state", card);
	snprintf(tmp, sizeof tmp, "%s/.state", card);
	if (!write_all(tmp, statebuf, strlen(statebuf)))
		rename(tmp, path);
}

static int geti(const char *k, int def)
{
	int i, r;
	pthread_mutex_lock(&mu);
	i = find_key(k);
	r = !started ? 0 : i >= 0 ? atoi(vals[i]) : def;
	pthread_mutex_unlock(&mu);
	return r;
}

static jstring get_str(JNIEnv *env, const char *k, const char *def)
{
	char b[256];
	int i;
	pthread_mutex_lock(&mu);
	i = find_key(k);
	snprintf(b, sizeof b, "%s", !started ? "" : i >= 0 ? vals[i] : def);
	pthread_mutex_unlock(&mu);
	return (*env)->NewStringUTF(env, b);
}

static void put(const char *k, int v)
{
	pthread_mutex_lock(&mu);
	take_unseen();
	set_int(k, v);
	save_state();
	pthread_mutex_unlock(&mu);
}

/* files: mode 0 front video, 1 front photo, 2 rear video, 3 rear photo */
static const char *mode_dir(int mode)
{
	return mode < 2 ? "front" : "rear";
}

static const char *mode_ext(int mode)
{
	return (mode & 1) ? ".jpg" : ".avi";
}

/* The id of a name the app can parse (PPPP, 20-char date-time, ..., NNNN.ext), else -1. */
static int name_id(const char *name, const char *ext)
{
	size_t n = strlen(name);
	const char *dot = strchr(name, '.');
	int i;
	if (n < 32 || n >= NAMELEN || dot != name + n - 4 || (ext && strcmp(dot, ext)))
		return -1;
	for (i = 1; i <= 4; i++)
		if (dot[-i] < '0' || dot[-i] > '9')
			return -1;
	return atoi(dot - 4);
}

static int list_dir(const char *dir, const char *ext, name_t **out)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	name_t *v = NULL, *nv;
	int n = 0;
	if (d) {
		while ((e = readdir(d)) != NULL) {
			if (name_id(e->d_name, ext) < 0 || !(nv = realloc(v, (n + 1) * sizeof(name_t))))
				continue;
			v = nv;
			strcpy(v[n++], e->d_name);
		}
		closedir(d);
	}
	*out = v;
	return n;
}

static int newer_first(const void *a, const void *b)
{
	return strcmp((const char *)b + 4, (const char *)a + 4);
}

static int find_file(int mode, int id, char *name)
{
	char dir[1100];
	name_t *v;
	int i, n, r = -1;
	snprintf(dir, sizeof dir, "%s/%s", card, mode_dir(mode));
	n = list_dir(dir, mode_ext(mode), &v);
	for (i = 0; i < n && r; i++)
		if (name_id(v[i], NULL) == id) {
			strcpy(name, v[i]);
			r = 0;
		}
	free(v);
	return r;
}

static void reprefix(const char *dir, const char *name, const char *prefix)
{
	char from[1200], to[1200];
	snprintf(from, sizeof from, "%s/%s/%s", card, dir, name);
	snprintf(to, sizeof to, "%s/%s/%s%s", card, dir, prefix, name + 4);
	rename(from, to);
}

static void take_photo(void)
{
	char dir[1100], path[1200], stamp[32];
	time_t t = clock_set ? clock_base + (time(NULL) - clock_set) : time(NULL);
	struct tm tm;
	name_t *v;
	int i, n, id = 0;
	long len;
	char *d;
	if (geti("sdstatus", 1) != 1)
		return;
	snprintf(dir, sizeof dir, "%s/%s", card, geti("front", 1) ? "front" : "rear");
	mkdir(dir, 0755);
	n = list_dir(dir, NULL, &v);
	for (i = 0; i < n; i++)
		if (name_id(v[i], NULL) > id)
			id = name_id(v[i], NULL);
	free(v);
	localtime_r(&t, &tm);
	strftime(stamp, sizeof stamp, "%Y_%m_%d_%H_%M_%S_", &tm);
	snprintf(path, sizeof path, "%s/PICT%s%04d.jpg", dir, stamp, (id + 1) % 10000);
	if ((d = frame(&len)) != NULL)
		write_all(path, d, len);
	free(d);
}

static int lock_newest(void)
{
	char dir[1100];
	const char *cam = geti("front", 1) ? "front" : "rear";
	name_t *v;
	int n;
	snprintf(dir, sizeof dir, "%s/%s", card, cam);
	n = list_dir(dir, ".avi", &v);
	if (n) {
		qsort(v, n, sizeof(name_t), newer_first);
		if (strncmp(v[0], "LOCK", 4))
			reprefix(cam, v[0], "LOCK");
	}
	free(v);
	return n;
}

static void format_card(void)
{
	static const char *dirs[] = {"front", "rear"};
	char dir[1100], path[1400];
	struct dirent *e;
	DIR *d;
	int i;
	for (i = 0; i < 2; i++) {
		snprintf(dir, sizeof dir, "%s/%s", card, dirs[i]);
		if (!(d = opendir(dir)))
			continue;
		while ((e = readdir(d)) != NULL) {
			snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
			unlink(path);
		}
		closedir(d);
	}
}

static void list_files(JNIEnv *env, int mode)
{
	char dir[1100], *all, *p;
	name_t *v = NULL;
	jstring s;
	int i, n = 0;
	snprintf(dir, sizeof dir, "%s/%s", card, mode_dir(mode));
	if (geti("sdstatus", 1))
		n = list_dir(dir, mode_ext(mode), &v);
	if (n)
		qsort(v, n, sizeof(name_t), newer_first);
	if (!(p = all = malloc(n * NAMELEN + 8))) {
		free(v);
		return;
	}
	for (i = 0; i < n; i++)
		p += sprintf(p, i ? "\n%s" : "%s", v[i]);
	if (!n)
		strcpy(all, "done");
	s = (*env)->NewStringUTF(env, all);
	call(env, M_FILELIST, s, mode);
	(*env)->DeleteLocalRef(env, s);
	free(all);
	free(v);
}

static void thumbnail(int mode, int id)
{
	char name[NAMELEN], path[1200], *d = NULL;
	long len;
	if (find_file(mode, id, name))
		return;
	if (mode & 1) {
		snprintf(path, sizeof path, "%s/%s/%s", card, mode_dir(mode), name);
		d = read_all(path, &len);
	}
	if (!d && !(d = frame(&len)))
		return;
	snprintf(path, sizeof path, "%s/thumb", datapath);
	mkdirs(path);
	snprintf(path, sizeof path, "%s/thumb/thumb%d_%d.jpgs", datapath, mode, id);
	write_all(path, d, len);
	free(d);
}

/* playback: one second of sound at pos (mu held); give_audio hands it to Java */
static int read_second(int pos, char **buf)
{
	FILE *f = fopen(play_path, "rb");
	int n = 0;
	*buf = NULL;
	if (!f)
		return 0;
	if (!fseek(f, (long)pos * PCM_SECOND, SEEK_SET) && (*buf = malloc(PCM_SECOND)) != NULL)
		n = fread(*buf, 1, PCM_SECOND, f);
	fclose(f);
	return n;
}

static void give_audio(JNIEnv *env, char *buf, int n)
{
	jbyteArray a;
	if (n > 0 && (a = (*env)->NewByteArray(env, n)) != NULL) {
		(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
		call(env, M_AUDIO, a, n);
		(*env)->DeleteLocalRef(env, a);
	}
	free(buf);
}

static void play(JNIEnv *env, int mode, int id)
{
	char name[NAMELEN];
	struct stat st;
	int total;
	if (find_file(mode, id, name))
		return;
	pthread_mutex_lock(&mu);
	snprintf(play_path, sizeof play_path, "%s/%s/%s", card, mode_dir(mode), name);
	if (stat(play_path, &st))
		st.st_size = 0;
	total = (st.st_size + PCM_SECOND - 1) / PCM_SECOND;
	play_total = total = total < 1 ? 1 : total;
	playing = !(mode & 1);
	paused = play_pos = play_speed = play_dir = 0;
	play_first = 1;
	play_next = now_ms() + 500;
	pthread_mutex_unlock(&mu);
	if (playing)
		call(env, M_TOTAL, total);
}

static void tick(JNIEnv *env)
{
	char *buf = NULL;
	int n = 0, pos;
	pthread_mutex_lock(&mu);
	if (paused)
		play_next = now_ms() + 1000;
	if (!playing || now_ms() < play_next) {
		pthread_mutex_unlock(&mu);
		return;
	}
	/* the first second half a second after the play command, then one each second */
	play_next += play_first ? 500 : 1000;
	pos = play_first ? play_pos : (play_pos += play_dir == 30 ? 2 * play_speed : play_dir == 31 ? -2 * play_speed : 1);
	play_first = 0;
	if (pos < 0 || pos > play_total)
		playing = 0;
	else if (!play_dir)
		n = read_second(pos, &buf);
	pthread_mutex_unlock(&mu);
	if (pos < 0 || pos > play_total)
		return;
	call(env, M_SEEK, pos);
	give_audio(env, buf, n);
}

static void device_stop(JNIEnv *env)
{
	pthread_t t;
	pthread_mutex_lock(&mu);
	if (!started) {
		pthread_mutex_unlock(&mu);
		return;
	}
	started = playing = 0;
	t = watcher;
	pthread_mutex_unlock(&mu);
	if (pthread_equal(t, pthread_self()))
		pthread_detach(t);
	else
		pthread_join(t, NULL);
	call(env, M_STOP);
}

static void *watch(void *arg)
{
	JNIEnv *env = attach("UCamDeviceWatch");
	char path[1100], *text;
	int changed;
	snprintf(path, sizeof path, "%s/state", card);
	while (started) {
		usleep(100000);
		if (!started)
			break;
		if (access(card, F_OK)) {
			device_stop(env);
			break;
		}
		pthread_mutex_lock(&mu);
		text = read_all(path, NULL);
		changed = unseen;
		unseen = 0;
		if (text && strcmp(text, statebuf)) {
			snprintf(statebuf, sizeof statebuf, "%s", text);
			merge(text);
			changed = 1;
		}
		pthread_mutex_unlock(&mu);
		free(text);
		if (changed)
			call(env, M_STATUS, 0);
		tick(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void client_send(int index, int value, const char *text)
{
	char line[1200];
	int n = text ? snprintf(line, sizeof line, "CMD %d %d %s\n", index, value, text)
		: snprintf(line, sizeof line, "CMD %d %d\n", index, value);
	pthread_mutex_lock(&cmu);
	if (cli_fd >= 0)
		send(cli_fd, line, n, MSG_NOSIGNAL);
	pthread_mutex_unlock(&cmu);
}

static void client_line(JNIEnv *env, char *line)
{
	jstring s;
	int a, b, k = 0;
	line[strcspn(line, "\r")] = 0;
	if (sscanf(line, "STATUS %d %d %n", &a, &b, &k) == 2 && k) {
		s = (*env)->NewStringUTF(env, line + k);
		call(env, M_USER, a, b, s);
	} else if (!strncmp(line, "CLIENT ", 7)) {
		s = (*env)->NewStringUTF(env, line + 7);
		call(env, M_CCHANGED, s);
	} else if (sscanf(line, "DOWNLOAD %d %n", &a, &k) == 1 && k) {
		s = (*env)->NewStringUTF(env, line + k);
		call(env, M_DOWNLOAD, s, a);
	} else if (sscanf(line, "DOWNFILE %d %d %n", &a, &b, &k) == 2 && k) {
		s = (*env)->NewStringUTF(env, line + k);
		call(env, M_DOWNFILE, s, a, b);
	} else
		return;
	(*env)->DeleteLocalRef(env, s);
}

static void *serve(void *arg)
{
	JNIEnv *env = attach("UCamDeviceServer");
	char buf[4096], *nl;
	int fd, n, have;
	while (srv_running) {
		if ((fd = accept(srv_fd, NULL, NULL)) < 0) {
			if (errno == EINTR || errno == ECONNABORTED)
				continue;
			break;
		}
		pthread_mutex_lock(&cmu);
		cli_fd = fd;
		pthread_mutex_unlock(&cmu);
		call(env, M_CBEGIN);
		call(env, M_CREADY);
		have = 0;
		while ((n = recv(fd, buf + have, sizeof buf - 1 - have, 0)) > 0) {
			have += n;
			buf[have] = 0;
			while ((nl = strchr(buf, '\n')) != NULL) {
				*nl = 0;
				client_line(env, buf);
				have -= nl + 1 - buf;
				memmove(buf, nl + 1, have + 1);
			}
			if (have == sizeof buf - 1)
				have = 0;
		}
		pthread_mutex_lock(&cmu);
		cli_fd = -1;
		pthread_mutex_unlock(&cmu);
		close(fd);
		call(env, M_CEND);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void command(JNIEnv *env, int index, int value, const char *text)
{
	int bits = (value >> 14) & 3, mode = bits == 1 ? 2 : bits == 2 ? 1 : bits, id = value & 0x3FFF;
	char name[NAMELEN], key[32];
	switch (index) {
	case 0:
		break;
	case 1:
		if (geti("sdstatus", 1) != 1)
			return;
		put("lockfile", 0);
		put("record", 1);
		break;
	case 2:
		put("record", 0);
		break;
	case 3:
		take_photo();
		return;
	case 4:
		if (!lock_newest())
			return;
		put("lockfile", 1);
		break;
	case 5:
		list_files(env, mode);
		return;
	case 6:
		play(env, mode, id);
		return;
	case 7:
		paused = !paused;
		return;
	case 8:
		playing = 0;
		return;
	case 17:
		format_card();
		break;
	case 20:
		if (!find_file(mode, id, name) && strncmp(name, "LOCK", 4)) {
			char path[1200];
			snprintf(path, sizeof path, "%s/%s/%s", card, mode_dir(mode), name);
			unlink(path);
		}
		return;
	case 21:
	case 22:
		if (!find_file(mode, id, name))
			reprefix(mode_dir(mode), name, index == 21 ? "LOCK" : (mode & 1) ? "PICT" : "MOVI");
		return;
	case 23:
		if (playing)
			call(env, M_SEEK, play_pos);
		return;
	case 29:
		call(env, M_VERSION);
		return;
	case 30:
	case 31:
		play_speed = value;
		play_dir = value ? index : 0;
		return;
	case 34:
		put("front", value == 0);
		break;
	case 48:
		play_pos = value;
		call(env, M_SEEK, value);
		return;
	case 50:
		call(env, M_BAT, geti("battery", 24));
		return;
	case 57:
		thumbnail(mode, id);
		return;
	case 19:
		clock_base = text ? atol(text) : 0;
		clock_set = clock_base > 0 ? time(NULL) : 0;
		/* fall through - kept like the settings */
	default:
		pthread_mutex_lock(&mu);
		take_unseen();
		snprintf(key, sizeof key, "set%d", index);
		set_int(key, value);
		if (text) {
			snprintf(key, sizeof key, "text%d", index);
			set_key(key, text);
		}
		save_state();
		pthread_mutex_unlock(&mu);
		return;
	}
	call(env, M_STATUS, index);
}

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jobject thiz, jstring license)
{
	char lic[128];
	take_class(env, thiz);
	getstr(env, license, lic, sizeof lic);
	return lic[0] && strcmp(lic, "YOUR_SICA_LICENSE") != 0;
}

JNIEXPORT void JNICALL FN(stopserver)(JNIEnv *env, jobject thiz);

JNIEXPORT void JNICALL FN(uninit)(JNIEnv *env, jobject thiz)
{
	device_stop(env);
	FN(stopserver)(env, thiz);
}

JNIEXPORT void JNICALL FN(setloglevel)(JNIEnv *env, jobject thiz, jint level)
{
	log_level = level;
}

JNIEXPORT jboolean JNICALL FN(initnetlog)(JNIEnv *env, jobject thiz, jint port, jstring addr)
{
	char a[64];
	getstr(env, addr, a, sizeof a);
	pthread_mutex_lock(&lmu);
	if (net_fd >= 0)
		close(net_fd);
	memset(&net_addr, 0, sizeof net_addr);
	net_addr.sin_family = AF_INET;
	net_addr.sin_port = htons(port);
	net_fd = inet_pton(AF_INET, a, &net_addr.sin_addr) == 1 ? socket(AF_INET, SOCK_DGRAM, 0) : -1;
	pthread_mutex_unlock(&lmu);
	return net_fd >= 0;
}

JNIEXPORT void JNICALL FN(uninitnetlog)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lmu);
	if (net_fd >= 0)
		close(net_fd);
	net_fd = -1;
	pthread_mutex_unlock(&lmu);
}

JNIEXPORT jboolean JNICALL FN(initfilelog)(JNIEnv *env, jobject thiz, jstring path)
{
	char p[1024];
	getstr(env, path, p, sizeof p);
	pthread_mutex_lock(&lmu);
	if (log_file)
		fclose(log_file);
	log_file = fopen(p, "a");
	pthread_mutex_unlock(&lmu);
	return log_file != NULL;
}

JNIEXPORT void JNICALL FN(uninitfilelog)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lmu);
	if (log_file)
		fclose(log_file);
	log_file = NULL;
	pthread_mutex_unlock(&lmu);
}

JNIEXPORT void JNICALL FN(sendlog)(JNIEnv *env, jobject thiz, jint priority, jstring tag, jstring msg)
{
	char t[128], m[2048], line[2200];
	int n;
	if (priority < log_level)
		return;
	getstr(env, tag, t, sizeof t);
	getstr(env, msg, m, sizeof m);
	n = snprintf(line, sizeof line, "%s: %s\n", t, m);
	pthread_mutex_lock(&lmu);
	fputs(line, stderr);
	if (log_file) {
		fputs(line, log_file);
		fflush(log_file);
	}
	if (net_fd >= 0)
		sendto(net_fd, line, n, 0, (struct sockaddr *)&net_addr, sizeof net_addr);
	pthread_mutex_unlock(&lmu);
}

JNIEXPORT jboolean JNICALL FN(startdevice)(JNIEnv *env, jobject thiz, jstring device, jstring recordPath)
{
	char path[1100], *text;
	struct stat st;
	take_class(env, thiz);
	if (started)
		return JNI_TRUE;
	getstr(env, device, card, sizeof card);
	getstr(env, recordPath, datapath, sizeof datapath);
	if (!card[0] || stat(card, &st) || !S_ISDIR(st.st_mode))
		return JNI_FALSE;
	pthread_mutex_lock(&mu);
	nkeys = playing = 0;
	statebuf[0] = 0;
	snprintf(path, sizeof path, "%s/state", card);
	if ((text = read_all(path, NULL)) != NULL) {
		snprintf(statebuf, sizeof statebuf, "%s", text);
		merge(text);
		free(text);
	}
	started = 1;
	pthread_mutex_unlock(&mu);
	if (pthread_create(&watcher, NULL, watch, NULL)) {
		started = 0;
		return JNI_FALSE;
	}
	call(env, M_START);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(stopdevice)(JNIEnv *env, jobject thiz)
{
	device_stop(env);
}

JNIEXPORT jboolean JNICALL FN(isstarteddevice)(JNIEnv *env, jobject thiz)
{
	return started != 0;
}

JNIEXPORT void JNICALL FN(sendcommand)(JNIEnv *env, jobject thiz, jint index, jint value, jstring text)
{
	char t[1024], *p;
	getstr(env, text, t, sizeof t);
	for (p = t; *p; p++)
		if (*p == '\n' || *p == '\r')
			*p = ' ';
	take_class(env, thiz);
	if (index >= 70000)
		client_send(index, value, text ? t : NULL);
	else if (started)
		command(env, index, value, text ? t : NULL);
}

JNIEXPORT jboolean JNICALL FN(startserver)(JNIEnv *env, jobject thiz)
{
	struct sockaddr_in a;
	socklen_t l = sizeof a;
	int fd;
	take_class(env, thiz);
	if (srv_running)
		return JNI_TRUE;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0)
		return JNI_FALSE;
	if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 4) || getsockname(fd, (struct sockaddr *)&a, &l)) {
		close(fd);
		return JNI_FALSE;
	}
	srv_fd = fd;
	srv_port = ntohs(a.sin_port);
	srv_running = 1;
	if (pthread_create(&srv_thread, NULL, serve, NULL)) {
		srv_running = srv_port = 0;
		close(fd);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(stopserverclient)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&cmu);
	if (cli_fd >= 0)
		shutdown(cli_fd, SHUT_RDWR);
	pthread_mutex_unlock(&cmu);
}

JNIEXPORT void JNICALL FN(stopserver)(JNIEnv *env, jobject thiz)
{
	if (!srv_running)
		return;
	srv_running = 0;
	shutdown(srv_fd, SHUT_RDWR);
	FN(stopserverclient)(env, thiz);
	if (pthread_equal(srv_thread, pthread_self()))
		pthread_detach(srv_thread);
	else
		pthread_join(srv_thread, NULL);
	close(srv_fd);
	srv_fd = -1;
	srv_port = 0;
}

JNIEXPORT jboolean JNICALL FN(isstartedserver)(JNIEnv *env, jobject thiz)
{
	return srv_running != 0;
}

JNIEXPORT jint JNICALL FN(getserverport)(JNIEnv *env, jobject thiz)
{
	return srv_port;
}

JNIEXPORT jboolean JNICALL FN(isstartedserverclient)(JNIEnv *env, jobject thiz)
{
	return cli_fd >= 0;
}

/* no GL rendering here */
JNIEXPORT jboolean JNICALL FN(rendersurface)(JNIEnv *env, jobject thiz)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(setupsurface)(JNIEnv *env, jobject thiz, jint width, jint height)
{
}

JNIEXPORT void JNICALL FN(cleansurface)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL FN(rendertwosurface)(JNIEnv *env, jobject thiz)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(setuptwosurface)(JNIEnv *env, jobject thiz, jint width, jint height)
{
}

JNIEXPORT void JNICALL FN(cleantwosurface)(JNIEnv *env, jobject thiz)
{
}

/* width and height from the JPEG's SOF marker */
static void jpeg_size(const unsigned char *d, long n, jint *w, jint *h)
{
	long i = 2;
	while (i + 9 <= n && d[i] == 0xFF) {
		int m = d[i + 1];
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
			*h = d[i + 5] << 8 | d[i + 6];
			*w = d[i + 7] << 8 | d[i + 8];
			return;
		}
		i += m == 0xFF ? 1 : 2 + (d[i + 2] << 8 | d[i + 3]);
	}
}

/* info[0] width, info[1] height, info[2] length of the frame */
JNIEXPORT jint JNICALL FN(getjpegdata)(JNIEnv *env, jobject thiz, jbyteArray buf, jintArray info, jboolean isRecord)
{
	char path[1100], *d;
	jint wh[3] = {0, 0, 0};
	long len;
	int n;
	if (!started)
		return 0;
	snprintf(path, sizeof path, "%s/frame.jpg", card);
	if (!(d = read_all(path, &len)))
		return 0;
	if (!buf || len > (*env)->GetArrayLength(env, buf)) {
		free(d);
		return -1;
	}
	jpeg_size((unsigned char *)d, len, &wh[0], &wh[1]);
	wh[2] = len;
	(*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *)d);
	if (info && (n = (*env)->GetArrayLength(env, info)) > 0)
		(*env)->SetIntArrayRegion(env, info, 0, n < 3 ? n : 3, wh);
	free(d);
	return len;
}

JNIEXPORT jint JNICALL FN(getyuvdata)(JNIEnv *env, jobject thiz, jbyteArray buf, jintArray info)
{
	return 0;
}

JNIEXPORT jstring JNICALL FN(getversion)(JNIEnv *env, jobject thiz)
{
	return get_str(env, "version", "UCAM-1.0");
}

JNIEXPORT jstring JNICALL FN(getdeviceid)(JNIEnv *env, jobject thiz)
{
	return get_str(env, "deviceid", strrchr(card, '/') ? strrchr(card, '/') + 1 : card);
}

JNIEXPORT jint JNICALL FN(getsdstatus)(JNIEnv *env, jobject thiz)
{
	return geti("sdstatus", 1);
}

JNIEXPORT jint JNICALL FN(getsdsize)(JNIEnv *env, jobject thiz)
{
	struct statvfs v;
	return geti("sdsize", statvfs(card, &v) ? 0 : (int)((unsigned long long)v.f_blocks * v.f_frsize >> 20));
}

JNIEXPORT jint JNICALL FN(getsslybatinfo)(JNIEnv *env, jobject thiz, jbyteArray info)
{
	char b[256], *p, *save;
	jbyte v[256];
	int i;
	pthread_mutex_lock(&mu);
	i = find_key("batinfo");
	snprintf(b, sizeof b, "%s", started && i >= 0 ? vals[i] : "");
	pthread_mutex_unlock(&mu);
	for (i = 0, p = strtok_r(b, ",", &save); p && i < (int)sizeof v; p = strtok_r(NULL, ",", &save))
		v[i++] = (jbyte)atoi(p);
	if (!info)
		return 0;
	if (i > (*env)->GetArrayLength(env, info))
		i = (*env)->GetArrayLength(env, info);
	(*env)->SetByteArrayRegion(env, info, 0, i, v);
	return i;
}

JNIEXPORT jboolean JNICALL FN(isdoublecamera)(JNIEnv *env, jobject thiz)
{
	char dir[1100];
	struct stat st;
	snprintf(dir, sizeof dir, "%s/rear", card);
	return geti("doublecamera", !stat(dir, &st) && S_ISDIR(st.st_mode)) != 0;
}

#define BOOLKEY(name, key, def) \
	JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jobject thiz) { return geti(key, def) != 0; }
BOOLKEY(islockfile, "lockfile", 0)
BOOLKEY(ishassd, "sdstatus", 1)
BOOLKEY(isrecord, "record", 0)
BOOLKEY(ismic, "mic", 1)
BOOLKEY(isfrontcamera, "front", 1)
BOOLKEY(isldwwarning, "ldw", 0)
BOOLKEY(ispztxwarning, "pztx", 0)
BOOLKEY(islightdarkwarning, "lightdark", 0)
BOOLKEY(isshowadas, "showadas", 0)
BOOLKEY(isprocessfile, "processfile", 0)
BOOLKEY(isdaoche, "daoche", 0)
BOOLKEY(isgsensor, "gsensor", 1)
BOOLKEY(isldwleftwarning, "ldwleft", 0)
BOOLKEY(isldwrightwarning, "ldwright", 0)
BOOLKEY(istlvssly, "tlvssly", 0)
BOOLKEY(isbatssly, "batssly", 0)
BOOLKEY(issamescreen, "samescreen", 0)
BOOLKEY(issupportthumb, "thumb", 1)
