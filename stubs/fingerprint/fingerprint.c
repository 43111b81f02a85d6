/*
 * Stands in for libfingerprint-lib.so, the IC7200 fingerprint module's driver library: the natives
 * of com.seltevo.api.FpDevice (which read and write FpPacket's fields) and of
 * com.seltevo.api.Fingerprint (which pass arrays). Both drive the one module in fpmodule.c.
 *
 * Every call that returns a module result code first takes the sensor folder's `error` file, if
 * any, and returns its code instead of doing its work. Output byte fields of FpPacket that are null
 * or too short are given a new array; output arrays of Fingerprint get as much as they hold.
 *
 * The driver's device node /dev/fgprt, which Fingerprint opens and closes: while this library is
 * loaded it is a link to /dev/null (the module is in this library, so nothing goes through the
 * descriptor). A link left by an earlier run is replaced; the link is removed when the process
 * ends. Anything at that path that is no link is left as it is.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>
#include "fpmodule.h"
#include "../devlink.h"

#define TAKE_ERROR() do { int e_ = fp_take_error(); if (e_) return e_; } while (0)

#define NODE_PATH	"/dev/fgprt"
#define NODE_TARGET	"/dev/null"

static int dev_fd = -1;	/* Fingerprint's device node, while open */

/* Removes the node only when it is still our link. */
static void remove_node(void)
{
	remove_link(NODE_PATH, NODE_TARGET);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	struct stat st;

	if (lstat(NODE_PATH, &st) != 0 || S_ISLNK(st.st_mode)) {
		unlink(NODE_PATH);
		if (symlink(NODE_TARGET, NODE_PATH) == 0)
			atexit(remove_node);
	}
	return JNI_VERSION_1_6;
}

/* FpPacket fields */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);

	(*env)->DeleteLocalRef(env, cls);
	return id;
}

static int get_int(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
	(*env)->SetIntField(env, obj, field(env, obj, name, "I"), v);
}

static int get_short(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetShortField(env, obj, field(env, obj, name, "S"));
}

static void set_short(JNIEnv *env, jobject obj, const char *name, int v)
{
	(*env)->SetShortField(env, obj, field(env, obj, name, "S"), (jshort)v);
}

/* Copies len bytes in from an array; FP_UPLOAD when it is null or shorter. */
static int in_bytes(JNIEnv *env, jbyteArray a, void *buf, int len)
{
	if (a == NULL || (*env)->GetArrayLength(env, a) < len)
		return FP_UPLOAD;
	(*env)->GetByteArrayRegion(env, a, 0, len, buf);
	return FP_OK;
}

static int get_bytes(JNIEnv *env, jobject obj, const char *name, void *buf, int len)
{
	jbyteArray a = (*env)->GetObjectField(env, obj, field(env, obj, name, "[B"));

	return in_bytes(env, a, buf, len);
}

static void put_bytes(JNIEnv *env, jobject obj, const char *name, const void *data, int len)
{
	jfieldID id = field(env, obj, name, "[B");
	jbyteArray a = (*env)->GetObjectField(env, obj, id);

	if (a == NULL || (*env)->GetArrayLength(env, a) < len) {
		a = (*env)->NewByteArray(env, len);
		(*env)->SetObjectField(env, obj, id, a);
	}
	(*env)->SetByteArrayRegion(env, a, 0, len, data);
}

/* Fingerprint's output arrays */

static void out_bytes(JNIEnv *env, jbyteArray a, const void *data, int len)
{
	if (a == NULL)
		return;
	if ((*env)->GetArrayLength(env, a) < len)
		len = (*env)->GetArrayLength(env, a);
	(*env)->SetByteArrayRegion(env, a, 0, len, data);
}

static void out_short(JNIEnv *env, jshortArray a, int v)
{
	jshort s = (jshort)v;

	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetShortArrayRegion(env, a, 0, 1, &s);
}

/* com.seltevo.api.FpDevice */

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_open(JNIEnv *env, jobject self)
{
	TAKE_ERROR();
	return FP_OK;
}

JNIEXPORT void JNICALL Java_com_seltevo_api_FpDevice_close(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_detect(JNIEnv *env, jobject self)
{
	TAKE_ERROR();
	return fp_detect();
}

JNIEXPORT jbyte JNICALL Java_com_seltevo_api_FpDevice_get_1version(JNIEnv *env, jobject self)
{
	return (jbyte)fp_version();
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_capture(JNIEnv *env, jobject self, jobject p)
{
	int rc;

	TAKE_ERROR();
	if ((rc = fp_capture(get_short(env, p, "mTimeOut"))) == FP_OK)
		put_bytes(env, p, "mImage", fp_image(), FP_IMAGE_SIZE);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_enroll(JNIEnv *env, jobject self, jobject p)
{
	int slot = get_short(env, p, "mIndex"), rc;

	TAKE_ERROR();
	rc = fp_enroll(get_int(env, p, "mEnrollCount"), get_short(env, p, "mTimeOut"), &slot);
	if (rc == FP_OK)
		set_short(env, p, "mIndex", slot);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_match(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int score = 0, rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(get_short(env, p, "mTimeOut"), feat)) != FP_OK)
		return rc;
	rc = fp_match_slot(get_short(env, p, "mIndex"), feat, &score);
	set_int(env, p, "mScore", score);
	return rc;
}

static int search_with(JNIEnv *env, jobject p, const uint8_t *feat)
{
	int slot, score, rc = fp_search(feat, &slot, &score);

	if (rc == FP_OK) {
		set_short(env, p, "mIndex", slot);
		set_int(env, p, "mScore", score);
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_search(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(get_short(env, p, "mTimeOut"), feat)) != FP_OK)
		return rc;
	return search_with(env, p, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_number_1of_1template(JNIEnv *env, jobject self, jobject p)
{
	TAKE_ERROR();
	set_int(env, p, "mValidTemplateCount", fp_count());
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(get_short(env, p, "mTimeOut"), feat)) == FP_OK)
		put_bytes(env, p, "mFeature", feat, FP_FEATURE_SIZE);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1saved_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	rc = fp_saved_feature(get_short(env, p, "mIndex"), get_int(env, p, "mNumFeature"), feat);
	if (rc == FP_OK)
		put_bytes(env, p, "mFeature", feat, FP_FEATURE_SIZE);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_delete_1all(JNIEnv *env, jobject self)
{
	TAKE_ERROR();
	return fp_delete_all();
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_delete(JNIEnv *env, jobject self, jshort index)
{
	TAKE_ERROR();
	return fp_delete(index);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1image_1feature(JNIEnv *env, jobject self, jobject p)
{
	static uint8_t img[FP_IMAGE_SIZE];
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = get_bytes(env, p, "mImage", img, FP_IMAGE_SIZE)) != FP_OK)
		return rc;
	fp_feature(img, feat);
	put_bytes(env, p, "mFeature", feat, FP_FEATURE_SIZE);
	return FP_OK;
}

static int match_live_with(JNIEnv *env, jobject p, const uint8_t *feat)
{
	int score = 0, rc = fp_match_live(feat, get_short(env, p, "mTimeOut"), &score);

	if (rc == FP_OK || rc == FP_MISMATCH)
		set_int(env, p, "mScore", score);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_match_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = get_bytes(env, p, "mFeature", feat, FP_FEATURE_SIZE)) != FP_OK)
		return rc;
	return match_live_with(env, p, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_search_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = get_bytes(env, p, "mFeature", feat, FP_FEATURE_SIZE)) != FP_OK)
		return rc;
	return search_with(env, p, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_store_1template(JNIEnv *env, jobject self, jobject p)
{
	uint8_t tmpl[FP_TEMPLATE_SIZE];
	int slot = get_short(env, p, "mIndex"), rc;

	TAKE_ERROR();
	if ((rc = get_bytes(env, p, "mTemplate", tmpl, FP_TEMPLATE_SIZE)) != FP_OK)
		return rc;
	if ((rc = fp_store(&slot, tmpl)) == FP_OK)
		set_short(env, p, "mIndex", slot);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1id_1list(JNIEnv *env, jobject self, jobject p)
{
	uint8_t table[FP_TABLE_SIZE];

	TAKE_ERROR();
	fp_id_table(table);
	put_bytes(env, p, "mTemplateTable", table, FP_TABLE_SIZE);
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1iso_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE], iso[FP_ISO_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(get_short(env, p, "mTimeOut"), feat)) != FP_OK)
		return rc;
	fp_iso_wrap(feat, iso);
	put_bytes(env, p, "mIsoFeature", iso, FP_ISO_SIZE);
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_get_1iso_1image_1feature(JNIEnv *env, jobject self, jobject p)
{
	static uint8_t img[FP_IMAGE_SIZE];
	uint8_t feat[FP_FEATURE_SIZE], iso[FP_ISO_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = get_bytes(env, p, "mImage", img, FP_IMAGE_SIZE)) != FP_OK)
		return rc;
	fp_feature(img, feat);
	fp_iso_wrap(feat, iso);
	put_bytes(env, p, "mIsoFeature", iso, FP_ISO_SIZE);
	return FP_OK;
}

static int iso_of(JNIEnv *env, jobject p, uint8_t *feat)
{
	uint8_t iso[FP_ISO_SIZE];
	int rc = get_bytes(env, p, "mIsoFeature", iso, FP_ISO_SIZE);

	return rc != FP_OK ? rc : fp_iso_unwrap(iso, FP_ISO_SIZE, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_match_1iso_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = iso_of(env, p, feat)) != FP_OK)
		return rc;
	return match_live_with(env, p, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_FpDevice_search_1iso_1feature(JNIEnv *env, jobject self, jobject p)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = iso_of(env, p, feat)) != FP_OK)
		return rc;
	return search_with(env, p, feat);
}

/* com.seltevo.api.Fingerprint */

JNIEXPORT jobject JNICALL Java_com_seltevo_api_Fingerprint_open(JNIEnv *env, jclass cls, jstring path, jint flags)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	jclass fdc;
	jobject fdo;
	int fd = open(name, flags);

	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
	fdo = (*env)->NewObject(env, fdc, (*env)->GetMethodID(env, fdc, "<init>", "()V"));
	(*env)->SetIntField(env, fdo, (*env)->GetFieldID(env, fdc, "fd", "I"), fd);
	dev_fd = fd;
	return fdo;
}

JNIEXPORT void JNICALL Java_com_seltevo_api_Fingerprint_close(JNIEnv *env, jobject self)
{
	if (dev_fd >= 0)
		close(dev_fd);
	dev_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getImage(JNIEnv *env, jobject self, jbyte timeout)
{
	TAKE_ERROR();
	return fp_capture(timeout);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_uploadImage(JNIEnv *env, jobject self, jbyteArray image)
{
	TAKE_ERROR();
	out_bytes(env, image, fp_image(), FP_IMAGE_SIZE);
	return FP_OK;
}

/* The feature of the module's image, which must show a finger. */
static int image_feature(uint8_t *feat)
{
	if (!fp_image_finger())
		return FP_NO_FINGER;
	fp_feature(fp_image(), feat);
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getFeature(JNIEnv *env, jobject self, jbyteArray feature)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = image_feature(feat)) == FP_OK)
		out_bytes(env, feature, feat, FP_FEATURE_SIZE);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_enroll(JNIEnv *env, jobject self, jbyte count, jbyte id)
{
	int slot = id;

	TAKE_ERROR();
	return fp_enroll(count, 0, &slot);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_nativeVerify(JNIEnv *env, jobject self, jbyte id, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int s = 0, rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(0, feat)) != FP_OK)
		return rc;
	rc = fp_match_slot(id, feat, &s);
	out_short(env, score, s);
	return rc;
}

static int search_out(JNIEnv *env, const uint8_t *feat, jshortArray id, jshortArray score)
{
	int slot, s, rc = fp_search(feat, &slot, &s);

	if (rc == FP_OK) {
		out_short(env, id, slot);
		out_short(env, score, s);
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_identify(JNIEnv *env, jobject self, jshortArray id, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = fp_live_feature(0, feat)) != FP_OK)
		return rc;
	return search_out(env, feat, id, score);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getNumTemplate(JNIEnv *env, jobject self, jshortArray n)
{
	TAKE_ERROR();
	out_short(env, n, fp_count());
	return FP_OK;
}

/* Feature number num (1 to 3) of the template id. */
JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_uploadTemplateSpecifiedFeature(JNIEnv *env, jobject self, jbyteArray target, jshort id, jbyte num)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = fp_saved_feature(id, num, feat)) == FP_OK)
		out_bytes(env, target, feat, FP_FEATURE_SIZE);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_empty(JNIEnv *env, jobject self)
{
	TAKE_ERROR();
	return fp_delete_all();
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_delete(JNIEnv *env, jobject self, jshort id)
{
	TAKE_ERROR();
	return fp_delete(id);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getImageFeature(JNIEnv *env, jobject self, jbyteArray image, jbyteArray feature)
{
	static uint8_t img[FP_IMAGE_SIZE];
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = in_bytes(env, image, img, FP_IMAGE_SIZE)) != FP_OK)
		return rc;
	fp_feature(img, feat);
	out_bytes(env, feature, feat, FP_FEATURE_SIZE);
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_downFeatureMatch(JNIEnv *env, jobject self, jbyteArray feature, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int s = 0, rc;

	TAKE_ERROR();
	if ((rc = in_bytes(env, feature, feat, FP_FEATURE_SIZE)) != FP_OK)
		return rc;
	rc = fp_match_live(feat, 0, &s);
	out_short(env, score, s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_downFeatureSearch(JNIEnv *env, jobject self, jbyteArray feature, jshortArray id, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = in_bytes(env, feature, feat, FP_FEATURE_SIZE)) != FP_OK)
		return rc;
	return search_out(env, feat, id, score);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_downTemplateStore(JNIEnv *env, jobject self, jbyteArray tmpl, jshort id)
{
	uint8_t t[FP_TEMPLATE_SIZE];
	int slot = id, rc;

	TAKE_ERROR();
	if ((rc = in_bytes(env, tmpl, t, FP_TEMPLATE_SIZE)) != FP_OK)
		return rc;
	return fp_store(&slot, t);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getVersion(JNIEnv *env, jobject self, jbyteArray version)
{
	uint8_t v;

	TAKE_ERROR();
	v = fp_version();
	out_bytes(env, version, &v, 1);
	return FP_OK;
}

/* The id list, and in targetID[0] how many templates it holds. */
JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getUserIdTableEx(JNIEnv *env, jobject self, jbyteArray map, jshortArray count)
{
	uint8_t table[FP_TABLE_SIZE];

	TAKE_ERROR();
	fp_id_table(table);
	out_bytes(env, map, table, FP_TABLE_SIZE);
	out_short(env, count, fp_count());
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getISOFeature(JNIEnv *env, jobject self, jbyteArray feature, jlongArray size)
{
	uint8_t feat[FP_FEATURE_SIZE], iso[FP_ISO_SIZE];
	jlong n = FP_ISO_SIZE;
	int rc;

	TAKE_ERROR();
	if ((rc = image_feature(feat)) != FP_OK)
		return rc;
	fp_iso_wrap(feat, iso);
	out_bytes(env, feature, iso, FP_ISO_SIZE);
	if (size != NULL && (*env)->GetArrayLength(env, size) > 0)
		(*env)->SetLongArrayRegion(env, size, 0, 1, &n);
	return FP_OK;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_getImageISOFeature(JNIEnv *env, jobject self, jbyteArray image, jbyteArray feature, jbyteArray isoFeature)
{
	static uint8_t img[FP_IMAGE_SIZE];
	uint8_t feat[FP_FEATURE_SIZE], iso[FP_ISO_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = in_bytes(env, image, img, FP_IMAGE_SIZE)) != FP_OK)
		return rc;
	fp_feature(img, feat);
	fp_iso_wrap(feat, iso);
	out_bytes(env, feature, feat, FP_FEATURE_SIZE);
	out_bytes(env, isoFeature, iso, FP_ISO_SIZE);
	return FP_OK;
}

static int in_iso(JNIEnv *env, jbyteArray feature, int size, uint8_t *feat)
{
	uint8_t iso[FP_ISO_SIZE];

	if (size < FP_ISO_SIZE || in_bytes(env, feature, iso, FP_ISO_SIZE) != FP_OK)
		return FP_UPLOAD;
	return fp_iso_unwrap(iso, size, feat);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_downISOFeatureMatch(JNIEnv *env, jobject self, jbyteArray feature, jint size, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int s = 0, rc;

	TAKE_ERROR();
	if ((rc = in_iso(env, feature, size, feat)) != FP_OK)
		return rc;
	rc = fp_match_live(feat, 0, &s);
	out_short(env, score, s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_downISOFeatureSearch(JNIEnv *env, jobject self, jbyteArray feature, jint size, jshortArray id, jshortArray score)
{
	uint8_t feat[FP_FEATURE_SIZE];
	int rc;

	TAKE_ERROR();
	if ((rc = in_iso(env, feature, size, feat)) != FP_OK)
		return rc;
	return search_out(env, feat, id, score);
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_detectFinger(JNIEnv *env, jobject self)
{
	TAKE_ERROR();
	return fp_detect();
}

/* Command 1 (sent when the device is opened again) is accepted; others are not known. */
JNIEXPORT jint JNICALL Java_com_seltevo_api_Fingerprint_ioctl(JNIEnv *env, jobject self, jint cmd, jbyteArray arg)
{
	return cmd == 1 ? 0 : -1;
}
