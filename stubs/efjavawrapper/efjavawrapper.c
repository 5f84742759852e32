/*
 * Stand-in for the native face analysis library efjavawrapper that EfJavaSDK loads through JNI.
 * It is no face analysis engine: it computes each result from the frame by the plain rules that
 * the README lists (light regions are faces, landmarks and attributes follow from their boxes,
 * tracks join detections by distance) and logs tracks to the file and TCP log server that its
 * config file names. The real library replaces it in the jar's /lib/.
 */
#include <jni.h>
#include <limits.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define VERSION 40040615 /* EfJavaSDKInterface.EYEFACE_VERSION_NUMBER */
#define S "cz/galriza/eyeface/java/structures/"
#define JNI(type, name) JNIEXPORT type JNICALL Java_cz_galriza_eyeface_java_EfJavaSDK_##name
#define GET(T, o, n, s) (*e)->Get##T##Field(e, o, fid(e, o, n, s))
#define SET(T, o, n, s, v) (*e)->Set##T##Field(e, o, fid(e, o, n, s), v)

enum { AGE, GENDER, EMOTION, ANCESTRY };
enum { LIVE, FINISHED };

typedef struct { int left, top, right, bottom; double center_col, center_row, size, confidence, angles[3]; } Det;
typedef struct { int recognized[4]; double value[4], response[4]; } Attrs;
typedef struct { int id, status, taken, has_results, det_index; Det det; Attrs attrs; double start, current; } Track;
typedef struct {
	char log_file[1024], host[256], port[32];
	Track *tracks;
	int num_tracks, next_id, reachable, num_ok, num_failed;
} State;
typedef struct { int width, height, step, bgr; const unsigned char *data; unsigned char *gray; } Frame;

/* Landmark points as fractions of the detection box, in EfLandmarksIndices order. */
static const double LM_COL[20] = { .5, .6, .4, .65, .35, .8, .2, .5, .15, .275, .4, .6, .725, .85, .5, .42, .58, .5, .5, .5 };
static const double LM_ROW[20] = { .5, .3, .3, .75, .75, .3, .3, .55, .2, .18, .2, .2, .18, .2, .4, .5, .5, .7, .8, 1 };

static jfieldID fid(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, name, sig);
	(*e)->DeleteLocalRef(e, c);
	return f;
}

static jobject new_obj(JNIEnv *e, const char *cls)
{
	jclass c = (*e)->FindClass(e, cls);
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

/* The enum constant that cls.getInstance(v) gives. */
static jobject enum_of(JNIEnv *e, const char *cls, int v)
{
	char sig[256];
	jclass c = (*e)->FindClass(e, cls);
	snprintf(sig, sizeof sig, "(I)L%s;", cls);
	return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "getInstance", sig), v);
}

static State *state(JNIEnv *e, jbyteArray handle)
{
	State *s = NULL;
	if (handle && (*e)->GetArrayLength(e, handle) == sizeof s)
		(*e)->GetByteArrayRegion(e, handle, 0, sizeof s, (jbyte *) &s);
	return s;
}

static char *trim(char *s)
{
	char *end;
	while (*s == ' ' || *s == '\t')
		s++;
	for (end = s + strlen(s); end > s && strchr(" \t\r\n", end[-1]); )
		*--end = 0;
	return s;
}

/* Reads a uchar GRAY, BGR or YCBCR420 ERImage and its gray levels; 0 for any other frame. */
static int read_frame(JNIEnv *e, jobject img, Frame *f)
{
	jobject cm, dt, buf;
	int model, x, y;
	if (!img)
		return 0;
	cm = GET(Object, img, "color_model", "Lcz/galriza/er/java/structures/ERImage$ERImageColorModel;");
	dt = GET(Object, img, "data_type", "Lcz/galriza/er/java/structures/ERImage$ERImageDataType;");
	buf = GET(Object, img, "data", "Ljava/nio/ByteBuffer;");
	if (!cm || !dt || !buf || GET(Int, dt, "val", "I") != 1)
		return 0;
	model = GET(Int, cm, "val", "I");
	f->width = GET(Int, img, "width", "I");
	f->height = GET(Int, img, "height", "I");
	f->step = GET(Int, img, "step", "I");
	f->bgr = model == 2;
	f->data = (*e)->GetDirectBufferAddress(e, buf);
	if (model < 1 || model > 3 || !f->data || f->width <= 0 || f->height <= 0 || f->step < f->width * (f->bgr ? 3 : 1)
			|| (*e)->GetDirectBufferCapacity(e, buf) < (jlong) f->step * f->height)
		return 0;
	f->gray = malloc((size_t) f->width * f->height);
	for (y = 0; y < f->height; y++)
		for (x = 0; x < f->width; x++) {
			const unsigned char *p = f->data + (size_t) y * f->step + x * (f->bgr ? 3 : 1);
			f->gray[y * f->width + x] = f->bgr ? (p[0] + p[1] + p[2]) / 3 : p[0];
		}
	return 1;
}

static void set_box(Det *d, int left, int top, int right, int bottom)
{
	int w = right - left + 1, h = bottom - top + 1;
	d->left = left;
	d->top = top;
	d->right = right;
	d->bottom = bottom;
	d->center_col = (left + right) / 2.0;
	d->center_row = (top + bottom) / 2.0;
	d->size = w > h ? w : h;
}

/* Each 4-connected region of at least 16 pixels with gray level 128 or more, in the order of their first pixels. */
static int detect(const Frame *f, Det **out)
{
	int w = f->width, n = w * f->height, count = 0, i, k;
	int *stack = malloc(n * sizeof *stack);
	unsigned char *seen = calloc(n, 1);
	Det *d = malloc(sizeof *d);
	for (i = 0; i < n; i++) {
		int top = 0, pixels = 0, l = i % w, r = l, t = i / w, b = t;
		if (seen[i] || f->gray[i] < 128)
			continue;
		seen[i] = 1;
		stack[top++] = i;
		while (top) {
			int p = stack[--top], x = p % w, y = p / w;
			int next[4] = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < f->height - 1 ? p + w : -1 };
			pixels++;
			l = x < l ? x : l;
			r = x > r ? x : r;
			b = y > b ? y : b;
			for (k = 0; k < 4; k++)
				if (next[k] >= 0 && !seen[next[k]] && f->gray[next[k]] >= 128) {
					seen[next[k]] = 1;
					stack[top++] = next[k];
				}
		}
		if (pixels < 16)
			continue;
		d = realloc(d, (count + 1) * sizeof *d);
		memset(&d[count], 0, sizeof *d);
		set_box(&d[count], l, t, r, b);
		d[count].confidence = pixels / ((r - l + 1) * (double) (b - t + 1));
		count++;
	}
	free(stack);
	free(seen);
	*out = d;
	return count;
}

/* The min and max column and row of an EfBoundingBox's four corners. */
static void box_range(JNIEnv *e, jobject box, int *l, int *t, int *r, int *b)
{
	static const char *corners[8] = { "top_left_col", "top_left_row", "top_right_col", "top_right_row",
			"bot_left_col", "bot_left_row", "bot_right_col", "bot_right_row" };
	int i;
	*l = *t = INT_MAX;
	*r = *b = INT_MIN;
	for (i = 0; i < 8; i++) {
		int v = GET(Int, box, corners[i], "I"), *lo = i % 2 ? t : l, *hi = i % 2 ? b : r;
		*lo = v < *lo ? v : *lo;
		*hi = v > *hi ? v : *hi;
	}
}

/* The detections of an EfDetectionArray; -1 when it is null. */
static int read_dets(JNIEnv *e, jobject arr, Det **out)
{
	jobjectArray a = arr ? GET(Object, arr, "detections", "[L" S "EfDetection;") : NULL;
	int n = a ? (*e)->GetArrayLength(e, a) : -1, i, l, t, r, b;
	Det *d = calloc(n + 1, sizeof *d);
	for (i = 0; i < n; i++) {
		jobject det = (*e)->GetObjectArrayElement(e, a, i);
		jobject pos = GET(Object, det, "position", "L" S "EfPosition;");
		box_range(e, GET(Object, pos, "bounding_box", "L" S "EfBoundingBox;"), &l, &t, &r, &b);
		set_box(&d[i], l, t, r, b);
		d[i].center_col = GET(Double, pos, "center_col", "D");
		d[i].center_row = GET(Double, pos, "center_row", "D");
		d[i].size = GET(Double, pos, "size", "D");
		d[i].confidence = GET(Double, det, "confidence", "D");
		(*e)->GetDoubleArrayRegion(e, GET(Object, det, "angles", "[D"), 0, 3, d[i].angles);
		(*e)->DeleteLocalRef(e, pos);
		(*e)->DeleteLocalRef(e, det);
	}
	*out = d;
	return n;
}

static int to_process(JNIEnv *e, jbooleanArray todo, int i)
{
	jboolean v = JNI_FALSE;
	if (!todo)
		return 1;
	if (i < (*e)->GetArrayLength(e, todo))
		(*e)->GetBooleanArrayRegion(e, todo, i, 1, &v);
	return v;
}

static jobject make_box(JNIEnv *e, const Det *d)
{
	jclass c = (*e)->FindClass(e, S "EfBoundingBox");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(IIII)V"),
			d->left, d->top, d->right - d->left + 1, d->bottom - d->top + 1);
}

static jobject make_detections(JNIEnv *e, const Det *d, int n)
{
	jobject arr = new_obj(e, S "EfDetectionArray");
	jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, S "EfDetection"), NULL);
	int i;
	for (i = 0; i < n; i++) {
		jobject det = new_obj(e, S "EfDetection"), pos = new_obj(e, S "EfPosition");
		SET(Object, pos, "bounding_box", "L" S "EfBoundingBox;", make_box(e, &d[i]));
		SET(Double, pos, "center_col", "D", d[i].center_col);
		SET(Double, pos, "center_row", "D", d[i].center_row);
		SET(Double, pos, "size", "D", d[i].size);
		SET(Object, det, "position", "L" S "EfPosition;", pos);
		SET(Double, det, "confidence", "D", d[i].confidence);
		(*e)->SetObjectArrayElement(e, a, i, det);
	}
	SET(Object, arr, "detections", "[L" S "EfDetection;", a);
	return arr;
}

static jobject make_landmarks(JNIEnv *e, const Det *d, int recognized)
{
	jobject lm = new_obj(e, S "EfLandmarks"), points = new_obj(e, S "Ef2dPoints");
	int n = recognized ? 20 : 0, i;
	double cols[20], rows[20];
	jdoubleArray c = (*e)->NewDoubleArray(e, n), r = (*e)->NewDoubleArray(e, n);
	for (i = 0; i < n; i++) {
		cols[i] = d->left + LM_COL[i] * (d->right - d->left);
		rows[i] = d->top + LM_ROW[i] * (d->bottom - d->top);
	}
	(*e)->SetDoubleArrayRegion(e, c, 0, n, cols);
	(*e)->SetDoubleArrayRegion(e, r, 0, n, rows);
	SET(Int, points, "length", "I", n);
	SET(Object, points, "cols", "[D", c);
	SET(Object, points, "rows", "[D", r);
	SET(Boolean, lm, "recognized", "Z", recognized);
	SET(Object, lm, "points", "L" S "Ef2dPoints;", points);
	if (recognized)
		(*e)->SetDoubleArrayRegion(e, GET(Object, lm, "angles", "[D"), 0, 3, d->angles);
	return lm;
}

/* Attributes of the detection box; those whose EF_FACEATTRIBUTES_* bit is not in flags stay not recognized. */
static void compute_attrs(const Frame *f, const Det *d, int flags, Attrs *a)
{
	int half = (d->bottom - d->top + 1) / 2, n = 0, upper_n = 0, lower_n = 0, x, y, k;
	double red = 0, blue = 0, upper = 0, lower = 0, color, smile, third;
	for (y = d->top > 0 ? d->top : 0; y <= d->bottom && y < f->height; y++)
		for (x = d->left > 0 ? d->left : 0; x <= d->right && x < f->width; x++) {
			const unsigned char *p = f->data + (size_t) y * f->step + x * (f->bgr ? 3 : 1);
			int gray = f->gray[y * f->width + x];
			red += p[f->bgr ? 2 : 0];
			blue += p[0];
			n++;
			if (y < d->top + half) {
				upper += gray;
				upper_n++;
			} else if (y > d->bottom - half) {
				lower += gray;
				lower_n++;
			}
		}
	color = n ? (red - blue) / n : 0;
	smile = upper_n && lower_n ? lower / lower_n - upper / upper_n : 0;
	third = 3 * (d->left + d->right) / 2.0 / f->width;
	a->value[AGE] = d->bottom - d->top + 1;
	a->response[AGE] = 1;
	a->value[GENDER] = (color > 0) - (color < 0);
	a->response[GENDER] = color / 255;
	a->value[EMOTION] = (smile > 0) - (smile < 0);
	a->response[EMOTION] = smile / 255;
	a->value[ANCESTRY] = third < 1 ? 1 : third < 2 ? 2 : 3;
	a->response[ANCESTRY] = 1;
	for (k = 0; k < 4; k++) {
		a->recognized[k] = flags >> k & 1;
		if (!a->recognized[k])
			a->value[k] = a->response[k] = 0;
	}
}

static jobject make_attrs(JNIEnv *e, const Attrs *a)
{
	static const char *types[4] = { "EfAge", "EfGender", "EfEmotion", "EfAncestry" };
	static const char *fields[4] = { "age", "gender", "emotion", "ancestry" };
	static const char *classes[4] = { NULL, "EfGenderClass", "EfEmotionClass", "EfAncestryClass" };
	jobject fa = new_obj(e, S "EfFaceAttributes");
	char name[256], sig[260];
	int k;
	for (k = 0; k < 4; k++) {
		jobject o;
		snprintf(name, sizeof name, S "EfFaceAttributes$%s", types[k]);
		snprintf(sig, sizeof sig, "L%s;", name);
		o = new_obj(e, name);
		SET(Object, fa, fields[k], sig, o);
		SET(Boolean, o, "recognized", "Z", a->recognized[k]);
		SET(Double, o, "response", "D", a->response[k]);
		if (k == AGE) {
			SET(Double, o, "value", "D", a->value[k]);
			continue;
		}
		snprintf(name, sizeof name, S "EfFaceAttributes$%s", classes[k]);
		snprintf(sig, sizeof sig, "L%s;", name);
		SET(Object, o, "value", sig, enum_of(e, name, (int) a->value[k]));
	}
	return fa;
}

/* Drops the FINISHED tracks, joins each detection to the nearest free LIVE track within its size or
 * starts a new one, and finishes the LIVE tracks that no detection continued. */
static void update_tracks(State *s, const Det *d, int n, double timestamp)
{
	int i, j, live = 0;
	for (j = 0; j < s->num_tracks; j++)
		if (s->tracks[j].status == LIVE) {
			s->tracks[live] = s->tracks[j];
			s->tracks[live++].taken = 0;
		}
	s->num_tracks = live;
	s->tracks = realloc(s->tracks, (live + n + 1) * sizeof *s->tracks);
	for (i = 0; i < n; i++) {
		Track *t = NULL;
		double best = 0;
		for (j = 0; j < live; j++) {
			Track *c = &s->tracks[j];
			double dc = c->det.center_col - d[i].center_col, dr = c->det.center_row - d[i].center_row;
			if (!c->taken && dc * dc + dr * dr <= c->det.size * c->det.size && (!t || dc * dc + dr * dr < best)) {
				t = c;
				best = dc * dc + dr * dr;
			}
		}
		if (!t) {
			t = &s->tracks[s->num_tracks++];
			memset(t, 0, sizeof *t);
			t->id = ++s->next_id;
			t->start = timestamp;
		}
		t->taken = 1;
		t->has_results = 0;
		t->det = d[i];
		t->det_index = i;
		t->current = timestamp;
	}
	for (j = 0; j < live; j++)
		if (!s->tracks[j].taken)
			s->tracks[j].status = FINISHED;
}

/* One line a track, for the log file and the log server. */
static char *track_lines(const State *s, size_t *len)
{
	char *lines;
	FILE *m = open_memstream(&lines, len);
	int j;
	for (j = 0; j < s->num_tracks; j++) {
		const Track *t = &s->tracks[j];
		fprintf(m, "track %d person %d %s center %.1f %.1f size %.1f time %.3f\n", t->id, t->id,
				t->status == LIVE ? "LIVE" : "FINISHED", t->det.center_col, t->det.center_row, t->det.size, t->current);
	}
	fclose(m);
	return lines;
}

static jboolean send_to_server(State *s, const char *msg, size_t len)
{
	struct addrinfo hints, *res, *ai;
	int fd = -1;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (*s->host && *s->port && !getaddrinfo(s->host, s->port, &hints, &res)) {
		for (ai = res; ai && fd < 0; ai = ai->ai_next) {
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(res);
	}
	s->reachable = fd >= 0 && send(fd, msg, len, MSG_NOSIGNAL) == (ssize_t) len;
	if (fd >= 0)
		close(fd);
	s->num_ok += s->reachable;
	s->num_failed += !s->reachable;
	return s->reachable;
}

static void drop_tracks(State *s)
{
	if (s) {
		s->num_tracks = 0;
		s->next_id = 0;
	}
}

/* Reads iniDir/configFile and returns the address of the new state as the bytes of a byte[]. */
JNI(jbyteArray, efInitEyeFace)(JNIEnv *e, jclass cls, jstring moduleDir, jstring iniDir, jstring configFile)
{
	const char *dir = (*e)->GetStringUTFChars(e, iniDir, NULL), *name = (*e)->GetStringUTFChars(e, configFile, NULL);
	char path[4096], line[1024];
	State *s;
	jbyteArray handle;
	FILE *f;
	snprintf(path, sizeof path, "%s%s%s", dir, *dir && dir[strlen(dir) - 1] != '/' ? "/" : "", name);
	(*e)->ReleaseStringUTFChars(e, iniDir, dir);
	(*e)->ReleaseStringUTFChars(e, configFile, name);
	if (!(f = fopen(path, "r")))
		return NULL;
	s = calloc(1, sizeof *s);
	while (fgets(line, sizeof line, f)) {
		char *key = trim(line), *value = strchr(key, '=');
		if (!value || *key == '[' || *key == ';' || *key == '#')
			continue;
		*value = 0;
		key = trim(key);
		value = trim(value + 1);
		if (!strcmp(key, "log_file"))
			snprintf(s->log_file, sizeof s->log_file, "%s", value);
		else if (!strcmp(key, "log_server_host"))
			snprintf(s->host, sizeof s->host, "%s", value);
		else if (!strcmp(key, "log_server_port"))
			snprintf(s->port, sizeof s->port, "%s", value);
	}
	fclose(f);
	handle = (*e)->NewByteArray(e, sizeof s);
	(*e)->SetByteArrayRegion(e, handle, 0, sizeof s, (jbyte *) &s);
	return handle;
}

JNI(void, efFreeEyeFace)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	State *s = state(e, handle);
	if (s) {
		free(s->tracks);
		free(s);
	}
}

JNI(void, efShutdownEyeFace)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	drop_tracks(state(e, handle));
}

JNI(void, efResetEyeFace)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	drop_tracks(state(e, handle));
}

JNI(jint, efGetLibraryVersion)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	return state(e, handle) ? VERSION : 0;
}

JNI(jobject, efRunFaceDetector)(JNIEnv *e, jclass cls, jobject frame, jbyteArray handle)
{
	Frame f;
	Det *d;
	int n;
	jobject result;
	if (!state(e, handle) || !read_frame(e, frame, &f))
		return NULL;
	n = detect(&f, &d);
	result = make_detections(e, d, n);
	free(d);
	free(f.gray);
	return result;
}

JNI(jobject, efRunFaceLandmark)(JNIEnv *e, jclass cls, jobject frame, jobject detections, jbooleanArray todo, jbyteArray handle)
{
	Frame f;
	Det *d;
	int n, i;
	jobject result;
	jobjectArray a;
	if (!state(e, handle) || !read_frame(e, frame, &f))
		return NULL;
	free(f.gray);
	if ((n = read_dets(e, detections, &d)) < 0)
		return NULL;
	result = new_obj(e, S "EfLandmarksArray");
	a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, S "EfLandmarks"), NULL);
	for (i = 0; i < n; i++)
		(*e)->SetObjectArrayElement(e, a, i, make_landmarks(e, &d[i], to_process(e, todo, i)));
	SET(Object, result, "landmarks", "[L" S "EfLandmarks;", a);
	free(d);
	return result;
}

JNI(jobject, efRecognizeFaceAttributes)(JNIEnv *e, jclass cls, jobject frame, jobject detections, jobject landmarks,
		jbooleanArray todo, jint request_flag, jdouble frame_timestamp, jboolean process_sequentially, jbyteArray handle)
{
	Frame f;
	Det *d;
	Attrs attrs;
	int n, i;
	jobject result;
	jobjectArray a;
	if (!state(e, handle) || !read_frame(e, frame, &f))
		return NULL;
	if ((n = read_dets(e, detections, &d)) >= 0) {
		result = new_obj(e, S "EfFaceAttributesArray");
		a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, S "EfFaceAttributes"), NULL);
		for (i = 0; i < n; i++) {
			compute_attrs(&f, &d[i], to_process(e, todo, i) ? request_flag : 0, &attrs);
			(*e)->SetObjectArrayElement(e, a, i, make_attrs(e, &attrs));
		}
		SET(Object, result, "face_attributes", "[L" S "EfFaceAttributes;", a);
		free(d);
	} else
		result = NULL;
	free(f.gray);
	return result;
}

JNI(jboolean, efUpdateTracker)(JNIEnv *e, jclass cls, jobject frame, jobject detections, jdouble frame_timestamp, jbyteArray handle)
{
	State *s = state(e, handle);
	Frame f;
	Det *d;
	int n;
	if (!s || !read_frame(e, frame, &f))
		return JNI_FALSE;
	free(f.gray);
	if ((n = read_dets(e, detections, &d)) < 0)
		return JNI_FALSE;
	update_tracks(s, d, n, frame_timestamp);
	free(d);
	return JNI_TRUE;
}

/* Detector, landmarks and all attributes for the detections centred inside the box, then the tracker. */
JNI(jboolean, efMain)(JNIEnv *e, jclass cls, jobject frame, jobject bounding_box, jdouble frame_timestamp, jbyteArray handle)
{
	State *s = state(e, handle);
	Frame f;
	Det *d;
	Attrs *attrs;
	int n, i, j, kept = 0, l, t, r, b;
	if (!s || !read_frame(e, frame, &f))
		return JNI_FALSE;
	n = detect(&f, &d);
	attrs = malloc((n + 1) * sizeof *attrs);
	box_range(e, bounding_box, &l, &t, &r, &b);
	for (i = 0; i < n; i++)
		if (d[i].center_col >= l && d[i].center_col <= r && d[i].center_row >= t && d[i].center_row <= b) {
			d[kept] = d[i];
			compute_attrs(&f, &d[kept], ~0, &attrs[kept]);
			kept++;
		}
	update_tracks(s, d, kept, frame_timestamp);
	for (j = 0; j < s->num_tracks; j++)
		if (s->tracks[j].status == LIVE) {
			s->tracks[j].has_results = 1;
			s->tracks[j].attrs = attrs[s->tracks[j].det_index];
		}
	free(attrs);
	free(d);
	free(f.gray);
	return JNI_TRUE;
}

JNI(jobject, efGetTrackInfo)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	static const Attrs none;
	State *s = state(e, handle);
	jobject result;
	jobjectArray a;
	int j;
	if (!s)
		return NULL;
	result = new_obj(e, S "EfTrackInfoArray");
	a = (*e)->NewObjectArray(e, s->num_tracks, (*e)->FindClass(e, S "EfTrackInfo"), NULL);
	for (j = 0; j < s->num_tracks; j++) {
		const Track *t = &s->tracks[j];
		jobject info = new_obj(e, S "EfTrackInfo");
		SET(Object, info, "status", "L" S "EfTrackInfo$EfTrackStatus;", enum_of(e, S "EfTrackInfo$EfTrackStatus", t->status));
		SET(Int, info, "track_id", "I", t->id);
		SET(Int, info, "person_id", "I", t->id);
		SET(Object, info, "image_position", "L" S "EfBoundingBox;", make_box(e, &t->det));
		SET(Object, info, "landmarks", "L" S "EfLandmarks;", make_landmarks(e, &t->det, t->has_results));
		SET(Object, info, "face_attributes", "L" S "EfFaceAttributes;", make_attrs(e, t->has_results ? &t->attrs : &none));
		SET(Double, info, "energy", "D", t->det.confidence);
		SET(Double, info, "start_time", "D", t->start);
		SET(Double, info, "current_time", "D", t->current);
		SET(Double, info, "total_time", "D", t->current - t->start);
		SET(Double, info, "attention_time", "D", t->current - t->start);
		SET(Boolean, info, "attention_now", "Z", t->status == LIVE);
		SET(Int, info, "detection_index", "I", t->det_index);
		(*e)->SetObjectArrayElement(e, a, j, info);
		(*e)->DeleteLocalRef(e, info);
	}
	SET(Object, result, "track_info", "[L" S "EfTrackInfo;", a);
	return result;
}

JNI(jboolean, efLogToFileWriteTrackInfo)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	State *s = state(e, handle);
	FILE *f;
	char *lines;
	size_t len;
	int ok;
	if (!s || !*s->log_file || !(f = fopen(s->log_file, "a")))
		return JNI_FALSE;
	lines = track_lines(s, &len);
	ok = fwrite(lines, 1, len, f) == len;
	ok = !fclose(f) && ok;
	free(lines);
	return ok;
}

JNI(jboolean, efLogToServerSendPing)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	State *s = state(e, handle);
	return s ? send_to_server(s, "PING\n", 5) : JNI_FALSE;
}

JNI(jboolean, efLogToServerSendTrackInfo)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	State *s = state(e, handle);
	char *lines;
	size_t len;
	jboolean ok;
	if (!s)
		return JNI_FALSE;
	lines = track_lines(s, &len);
	ok = send_to_server(s, lines, len);
	free(lines);
	return ok;
}

JNI(jobject, efLogToServerGetConnectionStatus)(JNIEnv *e, jclass cls, jbyteArray handle)
{
	State *s = state(e, handle);
	jobject status;
	if (!s)
		return NULL;
	status = new_obj(e, S "EfLogToServerStatus");
	SET(Boolean, status, "server_is_reachable", "Z", s->reachable);
	SET(Int, status, "num_messages_ok", "I", s->num_ok);
	SET(Int, status, "num_messages_failed", "I", s->num_failed);
	return status;
}
