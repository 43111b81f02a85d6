/*
 * Stands in for the IC7200's fingerprint module: its sensor, feature extractor, matcher and
 * template store.
 *
 * The sensor is the folder named by the environment variable IC7200_FP_DIR (unset: no sensor
 * folder, so no finger and firmware 13). Its files, read afresh at every command:
 *   finger.raw  the finger on the sensor: 92160 bytes, 8-bit gray, 256 wide, 360 high. No file,
 *               no finger: frames are then all 0xFF.
 *   version     the firmware version byte, in decimal text ("13" when absent).
 *   error       a module error code in decimal text: the next command returns it instead of doing
 *               its work, and the file is removed (once).
 *
 * A feature is 384 bytes: the ridge orientation of each cell of a 16x24 grid over the image
 * (0-239 for 0-180 degrees, 255 where the cell holds no clear ridges). Two features score 0-100:
 * the share of cells whose orientations agree within 15 degrees, at the best shift of up to two
 * cells each way. A match is a score at or over FP_MATCH_THRESHOLD. A template is three features;
 * the store holds FP_SLOTS templates in memory. The ISO record wraps a feature in an
 * ISO/IEC 19794-2 style header (no minutiae, the feature as vendor extended data).
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>
#include "fpmodule.h"

#define CELLS_X		16
#define CELLS_Y		24
#define CELL_W		(FP_IMAGE_W / CELLS_X)	/* 16 */
#define CELL_H		(FP_IMAGE_H / CELLS_Y)	/* 15 */
#define NO_RIDGE	255
#define ANGLE_STEPS	240
#define AGREE		20	/* 15 degrees in angle steps */
#define MAX_SHIFT	2

static uint8_t image[FP_IMAGE_SIZE];	/* the module's image buffer, last capture */
static int image_finger;		/* whether that capture saw a finger */
static uint8_t store[FP_SLOTS][FP_TEMPLATE_SIZE];
static uint8_t used[FP_SLOTS];

static int sensor_path(char *buf, size_t n, const char *name)
{
	const char *dir = getenv("IC7200_FP_DIR");

	if (dir == NULL || !*dir)
		return -1;
	snprintf(buf, n, "%s/%s", dir, name);
	return 0;
}

/* Reads a small decimal text file; returns def when it is not there. */
static int read_number(const char *name, int def, int remove)
{
	char path[4096], text[32];
	FILE *f;
	int v = def;

	if (sensor_path(path, sizeof(path), name) < 0 || (f = fopen(path, "r")) == NULL)
		return def;
	if (fgets(text, sizeof(text), f) != NULL)
		v = atoi(text);
	fclose(f);
	if (remove)
		unlink(path);
	return v;
}

int fp_take_error(void)
{
	return read_number("error", 0, 1);
}

int fp_version(void)
{
	return read_number("version", 13, 0);
}

/* Reads the sensor into img; returns 1 when a finger is on it, else a blank frame and 0. */
static int read_frame(uint8_t *img)
{
	char path[4096];
	int fd;
	ssize_t n, got = 0;

	memset(img, 0xFF, FP_IMAGE_SIZE);
	if (sensor_path(path, sizeof(path), "finger.raw") < 0 || (fd = open(path, O_RDONLY)) < 0)
		return 0;
	while (got < FP_IMAGE_SIZE && (n = read(fd, img + got, FP_IMAGE_SIZE - got)) > 0)
		got += n;
	close(fd);
	return 1;
}

int fp_detect(void)
{
	char path[4096];

	if (sensor_path(path, sizeof(path), "finger.raw") == 0 && access(path, F_OK) == 0)
		return FP_OK;
	return FP_NO_FINGER;
}

static double now(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/*
 * Captures into the module's image. A timeout below 0 takes the current frame at once (finger or
 * blank) and succeeds; otherwise it waits up to timeout seconds for a finger.
 */
int fp_capture(int timeout)
{
	double end = now() + (timeout > 0 ? timeout : 0);
	struct timespec pause = { 0, 50 * 1000 * 1000 };

	for (;;) {
		image_finger = read_frame(image);
		if (image_finger || timeout < 0)
			return FP_OK;
		if (now() >= end)
			return FP_NO_FINGER;
		nanosleep(&pause, NULL);
	}
}

uint8_t *fp_image(void)
{
	return image;
}

int fp_image_finger(void)
{
	return image_finger;
}

/* atan2 without libm (error below 0.0001 rad). */
static double angle(double y, double x)
{
	double ax = x < 0 ? -x : x, ay = y < 0 ? -y : y, a, s, r;

	if (ax == 0 && ay == 0)
		return 0;
	a = ax < ay ? ax / ay : ay / ax;
	s = a * a;
	r = ((-0.0464964749 * s + 0.15931422) * s - 0.327622764) * s * a + a;
	if (ay > ax)
		r = 1.57079632679 - r;
	if (x < 0)
		r = 3.14159265359 - r;
	return y < 0 ? -r : r;
}

/* Ridge orientation per cell, from the gradients' structure tensor. */
void fp_feature(const uint8_t *img, uint8_t *feat)
{
	int cx, cy, x, y;

	for (cy = 0; cy < CELLS_Y; cy++)
		for (cx = 0; cx < CELLS_X; cx++) {
			double gxx = 0, gyy = 0, gxy = 0, energy, d, phi;
			int q;

			for (y = cy * CELL_H; y < (cy + 1) * CELL_H; y++)
				for (x = cx * CELL_W; x < (cx + 1) * CELL_W; x++) {
					int xl = x > 0 ? x - 1 : x, xr = x < FP_IMAGE_W - 1 ? x + 1 : x;
					int yu = y > 0 ? y - 1 : y, yd = y < FP_IMAGE_H - 1 ? y + 1 : y;
					double gx = img[y * FP_IMAGE_W + xr] - img[y * FP_IMAGE_W + xl];
					double gy = img[yd * FP_IMAGE_W + x] - img[yu * FP_IMAGE_W + x];

					gxx += gx * gx;
					gyy += gy * gy;
					gxy += gx * gy;
				}
			energy = gxx + gyy;
			d = (gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy;
			/* Clear ridges: enough contrast, and gradients mostly along one axis. */
			if (energy < 100.0 * CELL_W * CELL_H || d < 0.25 * energy * energy) {
				feat[cy * CELLS_X + cx] = NO_RIDGE;
				continue;
			}
			phi = angle(2 * gxy, gxx - gyy);	/* twice the gradient angle */
			q = (int)((phi + 3.14159265359) / (2 * 3.14159265359) * ANGLE_STEPS);
			feat[cy * CELLS_X + cx] = q % ANGLE_STEPS;
		}
}

static int ridge_cells(const uint8_t *f)
{
	int i, n = 0;

	for (i = 0; i < FP_FEATURE_SIZE; i++)
		n += f[i] != NO_RIDGE;
	return n;
}

int fp_score(const uint8_t *a, const uint8_t *b)
{
	int na = ridge_cells(a), nb = ridge_cells(b), n = na > nb ? na : nb;
	int dx, dy, x, y, best = 0;

	if (n == 0)
		return 0;
	for (dy = -MAX_SHIFT; dy <= MAX_SHIFT; dy++)
		for (dx = -MAX_SHIFT; dx <= MAX_SHIFT; dx++) {
			int agree = 0;

			for (y = 0; y < CELLS_Y; y++)
				for (x = 0; x < CELLS_X; x++) {
					int u = a[y * CELLS_X + x], v, d;

					if (y + dy < 0 || y + dy >= CELLS_Y || x + dx < 0 || x + dx >= CELLS_X)
						continue;
					v = b[(y + dy) * CELLS_X + x + dx];
					if (u == NO_RIDGE || v == NO_RIDGE)
						continue;
					d = u > v ? u - v : v - u;
					if (d > ANGLE_STEPS / 2)
						d = ANGLE_STEPS - d;
					agree += d <= AGREE;
				}
			if (agree > best)
				best = agree;
		}
	return best * 100 / n;
}

/* Captures (waiting up to timeout seconds) and extracts the finger's feature. */
int fp_live_feature(int timeout, uint8_t *feat)
{
	int rc = fp_capture(timeout < 0 ? 0 : timeout);

	if (rc == FP_OK)
		fp_feature(image, feat);
	return rc;
}

int fp_match_live(const uint8_t *feat, int timeout, int *score)
{
	uint8_t live[FP_FEATURE_SIZE];
	int rc = fp_live_feature(timeout, live);

	if (rc != FP_OK)
		return rc;
	*score = fp_score(feat, live);
	return *score >= FP_MATCH_THRESHOLD ? FP_OK : FP_MISMATCH;
}

static int template_score(int slot, const uint8_t *feat)
{
	int i, s, best = 0;

	for (i = 0; i < 3; i++)
		if ((s = fp_score(store[slot] + i * FP_FEATURE_SIZE, feat)) > best)
			best = s;
	return best;
}

/* slot -1 picks the first free slot; it is then set to the slot chosen. */
static int pick_slot(int *slot)
{
	int i;

	if (*slot == -1) {
		for (i = 0; i < FP_SLOTS && used[i]; i++)
			;
		if (i == FP_SLOTS)
			return FP_FULL_LIBRARY;
		*slot = i;
	}
	return *slot >= 0 && *slot < FP_SLOTS ? FP_OK : FP_INVALID_NUMBER;
}

/* Takes count captures (1 to 3) as the template's features; the rest repeat the last one. */
int fp_enroll(int count, int timeout, int *slot)
{
	uint8_t tmpl[FP_TEMPLATE_SIZE];
	int i, rc = pick_slot(slot);

	if (rc != FP_OK)
		return rc;
	if (count < 1 || count > 3)
		count = 3;
	for (i = 0; i < 3; i++) {
		if (i >= count)
			memcpy(tmpl + i * FP_FEATURE_SIZE, tmpl + (i - 1) * FP_FEATURE_SIZE, FP_FEATURE_SIZE);
		else if ((rc = fp_live_feature(timeout, tmpl + i * FP_FEATURE_SIZE)) != FP_OK)
			return rc;
	}
	return fp_store(slot, tmpl);
}

int fp_match_slot(int slot, const uint8_t *feat, int *score)
{
	if (slot < 0 || slot >= FP_SLOTS)
		return FP_INVALID_NUMBER;
	if (!used[slot])
		return FP_READ_TEMPLATE;
	*score = template_score(slot, feat);
	return *score >= FP_MATCH_THRESHOLD ? FP_OK : FP_MISMATCH;
}

int fp_search(const uint8_t *feat, int *slot, int *score)
{
	int i, s, best = -1, bests = -1;

	for (i = 0; i < FP_SLOTS; i++)
		if (used[i] && (s = template_score(i, feat)) > bests) {
			best = i;
			bests = s;
		}
	if (best < 0)
		return FP_EMPTY_LIBRARY;
	if (bests < FP_MATCH_THRESHOLD)
		return FP_UNREGISTERED;
	*slot = best;
	*score = bests;
	return FP_OK;
}

int fp_count(void)
{
	int i, n = 0;

	for (i = 0; i < FP_SLOTS; i++)
		n += used[i];
	return n;
}

/* Feature num (1 to 3) of the template in slot. */
int fp_saved_feature(int slot, int num, uint8_t *out)
{
	if (slot < 0 || slot >= FP_SLOTS || num < 1 || num > 3)
		return FP_INVALID_NUMBER;
	if (!used[slot])
		return FP_READ_TEMPLATE;
	memcpy(out, store[slot] + (num - 1) * FP_FEATURE_SIZE, FP_FEATURE_SIZE);
	return FP_OK;
}

int fp_store(int *slot, const uint8_t *tmpl)
{
	int rc = pick_slot(slot);

	if (rc != FP_OK)
		return rc;
	memcpy(store[*slot], tmpl, FP_TEMPLATE_SIZE);
	used[*slot] = 1;
	return FP_OK;
}

/* Bit (slot % 8) of byte (slot / 8) is set for each stored template. */
void fp_id_table(uint8_t *table)
{
	int i;

	memset(table, 0, FP_TABLE_SIZE);
	for (i = 0; i < FP_SLOTS; i++)
		if (used[i])
			table[i / 8] |= 1 << (i % 8);
}

int fp_delete(int slot)
{
	if (slot < 0 || slot >= FP_SLOTS)
		return FP_INVALID_NUMBER;
	if (!used[slot])
		return FP_DELETE;
	used[slot] = 0;
	return FP_OK;
}

int fp_delete_all(void)
{
	memset(used, 0, sizeof(used));
	return FP_OK;
}

static void put_be16(uint8_t *p, int v)
{
	p[0] = v >> 8;
	p[1] = v;
}

/*
 * Record header (24 bytes): "FMR\0", " 20\0", total length (4), equipment (2), width, height,
 * x and y resolution in pixels a centimetre (2 each), one finger view, reserved. View header
 * (4): position 0, view and impression 0, quality (share of cells with ridges), 0 minutiae.
 * Extended data: block length (2), then one area: type 0x0100 (2), length (2), the feature.
 */
void fp_iso_wrap(const uint8_t *feat, uint8_t *iso)
{
	memset(iso, 0, FP_ISO_SIZE);
	memcpy(iso, "FMR\0 20\0", 8);
	iso[10] = FP_ISO_SIZE >> 8;
	iso[11] = FP_ISO_SIZE & 0xFF;
	put_be16(iso + 14, FP_IMAGE_W);
	put_be16(iso + 16, FP_IMAGE_H);
	put_be16(iso + 18, 197);	/* 500 dpi */
	put_be16(iso + 20, 197);
	iso[22] = 1;
	iso[26] = ridge_cells(feat) * 100 / FP_FEATURE_SIZE;
	put_be16(iso + 28, 4 + FP_FEATURE_SIZE);
	put_be16(iso + 30, 0x0100);
	put_be16(iso + 32, FP_FEATURE_SIZE);
	memcpy(iso + 34, feat, FP_FEATURE_SIZE);
}

int fp_iso_unwrap(const uint8_t *iso, int len, uint8_t *feat)
{
	if (len < FP_ISO_SIZE || memcmp(iso, "FMR\0", 4) != 0
	    || iso[10] != FP_ISO_SIZE >> 8 || iso[11] != (FP_ISO_SIZE & 0xFF))
		return FP_UPLOAD;
	memcpy(feat, iso + 34, FP_FEATURE_SIZE);
	return FP_OK;
}
