/*
 * Stands in for the IC7200's fingerprint module (sensor, feature extractor, matcher and template
 * store). fpmodule.c is the module; fingerprint.c is the driver library's JNI face (FpDevice and
 * Fingerprint). See fpmodule.c for the sensor folder and its files.
 */
#ifndef FPMODULE_H
#define FPMODULE_H

#include <stdint.h>

#define FP_IMAGE_W		256
#define FP_IMAGE_H		360
#define FP_IMAGE_SIZE		(FP_IMAGE_W * FP_IMAGE_H)	/* 92160 */
#define FP_FEATURE_SIZE		384
#define FP_TEMPLATE_SIZE	(3 * FP_FEATURE_SIZE)		/* 1152 */
#define FP_SLOTS		100
#define FP_TABLE_SIZE		((FP_SLOTS + 7) / 8)		/* id list: one bit a slot */
#define FP_ISO_SIZE		418
#define FP_MATCH_THRESHOLD	60	/* a score at or over this is a match */

/* Result codes of the module. */
#define FP_OK			0
#define FP_NO_FINGER		2
#define FP_MISMATCH		8
#define FP_UNREGISTERED		9
#define FP_READ_TEMPLATE	12
#define FP_UPLOAD		13
#define FP_DELETE		16
#define FP_INVALID_NUMBER	26
#define FP_EMPTY_LIBRARY	39
#define FP_FULL_LIBRARY		50

int fp_take_error(void);
int fp_version(void);
int fp_detect(void);
int fp_capture(int timeout);
uint8_t *fp_image(void);
int fp_image_finger(void);
void fp_feature(const uint8_t *img, uint8_t *feat);
int fp_score(const uint8_t *a, const uint8_t *b);
int fp_live_feature(int timeout, uint8_t *feat);
int fp_match_live(const uint8_t *feat, int timeout, int *score);
int fp_enroll(int count, int timeout, int *slot);
int fp_match_slot(int slot, const uint8_t *feat, int *score);
int fp_search(const uint8_t *feat, int *slot, int *score);
int fp_count(void);
int fp_saved_feature(int slot, int num, uint8_t *out);
int fp_store(int *slot, const uint8_t *tmpl);
void fp_id_table(uint8_t *table);
int fp_delete(int slot);
int fp_delete_all(void);
void fp_iso_wrap(const uint8_t *feat, uint8_t *iso);
int fp_iso_unwrap(const uint8_t *iso, int len, uint8_t *feat);

#endif
