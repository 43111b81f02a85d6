/*
 * Stand-in for the IC7200 terminal's thermal printer (functions 30-38 on the internal link), as
 * BtPrnDevice drives it. The paper comes from the scenario (paper=1|0). A print job (function 36)
 * is the data BtPrnDevice builds: a block-count byte, then per block a 4-byte LE length and
 * ESC*b12M ESC*p<x>X ESC*p<y>Y ESC*r1A ESC*b<n>W, 4 size bytes (width and height, high byte
 * first) and the rows, most significant bit first, bit 1 a black dot. Every job is printed as one
 * 384-dot-wide page, each block y dots below the one before and x dots from the left, and written
 * as a PBM file (page-NNNN.pbm) into the scenario's print_dir. A job that meets no paper is held,
 * unprinted, until restart (function 37) finds paper; a new job, open or close drops it.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "ic7200.h"

#define FN_PRN_OPEN 30
#define FN_PRN_CLOSE 31
#define FN_PRN_SAVE_FEED_KEY 32
#define FN_PRN_WORKING 35
#define FN_PRN_WRITE_PCL 36
#define FN_PRN_RESTART 37
#define FN_PRN_STATUS 38

#define ST_IDLE 0xFF
#define ST_NO_PAPER 0x35
#define ST_ALL_PAGE_FINISH 0x60

#define PAGE_DOTS 384
#define PAGE_ROW (PAGE_DOTS / 8)
#define MAX_BLOCKS 256

static const unsigned char ACK = 0x06, NAK = 0x15;

static int feed_key;               /* saved by function 32 */
static unsigned char *held;        /* a job stopped for lack of paper */
static int held_len;

typedef struct {
	int x, top, w, h, row;
	const unsigned char *bits;
	int rows;                      /* rows present in the data */
} block_t;

static int has_paper(void)
{
	return scen_int("paper", 1) != 0;
}

static void drop_held(void)
{
	free(held);
	held = NULL;
	held_len = 0;
}

/* Reads one ESC*<group><number><letter> command at *p; returns the letter, or 0. */
static int esc_cmd(const unsigned char **p, const unsigned char *end, int *val)
{
	const unsigned char *q = *p;
	int neg = 0, v = 0, digits = 0;

	if (end - q < 4 || q[0] != 0x1b || q[1] != '*')
		return 0;
	q += 3;
	if (q < end && *q == '-') {
		neg = 1;
		q++;
	}
	while (q < end && *q >= '0' && *q <= '9') {
		v = v * 10 + (*q++ - '0');
		digits++;
	}
	if (!digits || q >= end)
		return 0;
	*val = neg ? -v : v;
	*p = q + 1;
	return *q;
}

/* Lays out the job's blocks; returns their count, or -1 when the data is not a print job. */
static int parse_job(const unsigned char *d, int len, block_t *blk, int *height)
{
	int n, i, pos = 1, bottom = 0;

	if (len < 1)
		return -1;
	n = d[0];
	*height = 0;
	for (i = 0; i < n; i++) {
		const unsigned char *p, *end;
		int blen, letter, v, x = 0, y = 0, seen_w = 0;

		if (len - pos < 4)
			return -1;
		blen = le32(d + pos);
		pos += 4;
		if (blen < 0 || blen > len - pos)
			return -1;
		p = d + pos;
		end = p + blen;
		pos += blen;
		while (!seen_w && (letter = esc_cmd(&p, end, &v)) != 0) {
			if (letter == 'X')
				x = v;
			else if (letter == 'Y')
				y = v;
			else if (letter == 'W')
				seen_w = 1;
		}
		if (!seen_w || end - p < 4)
			return -1;
		blk[i].x = x;
		blk[i].w = (p[0] << 8) | p[1];
		blk[i].h = (p[2] << 8) | p[3];
		blk[i].row = (blk[i].w + 7) / 8;
		blk[i].bits = p + 4;
		blk[i].rows = blk[i].row ? (int)(end - p - 4) / blk[i].row : 0;
		if (blk[i].rows > blk[i].h)
			blk[i].rows = blk[i].h;
		blk[i].top = bottom + y < 0 ? 0 : bottom + y;
		bottom = blk[i].top + blk[i].h;
		if (bottom > *height)
			*height = bottom;
	}
	return n;
}

/* Writes the page as the next free page-NNNN.pbm in print_dir. */
static void save_page(const unsigned char *page, int height)
{
	const char *dir = scen("print_dir");
	char path[4096];
	FILE *f;
	int i;

	if (dir == NULL || *dir == 0)
		dir = ".";
	mkdir(dir, 0755);
	for (i = 1;; i++) {
		snprintf(path, sizeof(path), "%s/page-%04d.pbm", dir, i);
		if (access(path, F_OK) != 0)
			break;
	}
	f = fopen(path, "wb");
	if (f == NULL) {
		fprintf(stderr, "ic7200 printer: %s: %s\n", path, strerror(errno));
		return;
	}
	fprintf(f, "P4\n%d %d\n", PAGE_DOTS, height);
	fwrite(page, PAGE_ROW, height, f);
	fclose(f);
}

/* Prints a job; returns 0, or -1 when the data is not a print job. */
static int print_job(const unsigned char *d, int len)
{
	static block_t blk[MAX_BLOCKS];
	unsigned char *page;
	int n, height, i, r, c;

	n = parse_job(d, len, blk, &height);
	if (n < 0)
		return -1;
	if (height == 0)
		return 0;
	page = calloc(height, PAGE_ROW);
	if (page == NULL)
		return -1;
	for (i = 0; i < n; i++) {
		for (r = 0; r < blk[i].rows; r++) {
			const unsigned char *src = blk[i].bits + r * blk[i].row;
			unsigned char *dst = page + (blk[i].top + r) * PAGE_ROW;

			for (c = 0; c < blk[i].w; c++) {
				int px = blk[i].x + c;

				if (px >= 0 && px < PAGE_DOTS && (src[c / 8] & (0x80 >> (c % 8))))
					dst[px / 8] |= 0x80 >> (px % 8);
			}
		}
	}
	save_page(page, height);
	free(page);
	return 0;
}

int handle_printer(const request_t *rq)
{
	switch (rq->func) {
	case FN_PRN_OPEN:
	case FN_PRN_CLOSE:
		drop_held();
		reply(rq->func, 0, &ACK, 1);
		return 1;
	case FN_PRN_SAVE_FEED_KEY:
		if (rq->argc < 1 || rq->len[0] < 1) {
			reply(rq->func, 0, &NAK, 1);
			return 1;
		}
		feed_key = rq->arg[0][0];
		reply(rq->func, 0, &ACK, 1);
		return 1;
	case FN_PRN_WORKING:
		/* Jobs print while their request is answered, so between requests the printer idles. */
		reply(rq->func, ST_IDLE, &ACK, 1);
		return 1;
	case FN_PRN_STATUS:
		reply(rq->func, has_paper() ? ST_IDLE : ST_NO_PAPER, &ACK, 1);
		return 1;
	case FN_PRN_WRITE_PCL:
		drop_held();
		if (rq->argc < 1) {
			reply(rq->func, 0, &NAK, 1);
			return 1;
		}
		if (!has_paper()) {
			held = malloc(rq->len[0] ? rq->len[0] : 1);
			if (held != NULL) {
				memcpy(held, rq->arg[0], rq->len[0]);
				held_len = rq->len[0];
			}
			reply(rq->func, ST_NO_PAPER, &ACK, 1);
			return 1;
		}
		if (print_job(rq->arg[0], rq->len[0]) < 0)
			reply(rq->func, 0, &NAK, 1);
		else
			reply(rq->func, ST_ALL_PAGE_FINISH, &ACK, 1);
		return 1;
	case FN_PRN_RESTART:
		if (!has_paper()) {
			reply(rq->func, ST_NO_PAPER, &ACK, 1);
			return 1;
		}
		if (held != NULL)
			print_job(held, held_len);
		drop_held();
		reply(rq->func, ST_ALL_PAGE_FINISH, &ACK, 1);
		return 1;
	}
	return 0;
}
