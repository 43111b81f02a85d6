/*
 * Stand-in for the IC7200 terminal's card readers (see main.c for the terminal stand-in as a
 * whole): the magnetic stripe reader (functions 1-3, BtMsrDevice), the contactless reader
 * (0x1F41-0x1F44, BtNfcDevice) and the contact card slots (10-17, BtSmartCardDevice). The card
 * in each reader comes from the scenario (keys listed at the top of main.c), read afresh for
 * every request; the readers' own state (swipe used up, slots opened, card powered) lives here.
 */
#include <stdio.h>
#include <string.h>
#include "ic7200.h"

#define ACK 0x06
#define NAK 0x15

#define MSR_TRACK_LEN 128
#define ICC_APDU_LEN 264
#define ICC_STS_INSERTED 0x0010
#define ICC_STS_POWERED 0x0100
#define ICC_STS_PROTOCOL_T1 0x0002
#define ICC_STS_PROTOCOL_T0 0x0001

/* Magnetic stripe: the swipe last read, so each swipe is read once. */
static char msr_used[4 * 1024];

/* Contact card: slot 0 holds the scenario's card, slot 1 stays empty. */
static int icc_opened[2];
static int icc_powered[2];
static int icc_protocol[2];
static int icc_reported = -1; /* slot 0 status last sent, asked or not */

/* The swipe in the scenario as one string (empty when no track is given). */
static void msr_swipe(char *out, int max)
{
	static const char *keys[] = { "msr_swipe", "msr_track1", "msr_track2", "msr_track3" };
	int i, n = 0, any = 0;

	for (i = 0; i < 4; i++) {
		const char *v = scen(keys[i]);
		if (i > 0 && v)
			any = 1;
		n += snprintf(out + n, n < max ? max - n : 0, "%d=%s\n", i, v ? v : "");
	}
	if (!any)
		out[0] = 0;
}

static void msr_read(int func)
{
	unsigned char buf[3 * (1 + 4 + MSR_TRACK_LEN)];
	char swipe[sizeof msr_used];
	int t;

	msr_swipe(swipe, sizeof swipe);
	if (!swipe[0] || !strcmp(swipe, msr_used)) {
		reply(func, -7, NULL, 0); /* MSCARD_ERR_CARD_READ: no card swiped */
		return;
	}
	snprintf(msr_used, sizeof msr_used, "%s", swipe);
	memset(buf, 0, sizeof buf);
	for (t = 0; t < 3; t++) {
		unsigned char *p = buf + t * (1 + 4 + MSR_TRACK_LEN);
		char key[16];
		const char *v;
		int len;

		snprintf(key, sizeof key, "msr_track%d", t + 1);
		v = scen(key);
		if (!v)
			continue;
		len = strlen(v);
		p[0] = 1;
		/* The length read off the stripe, even when the 128-byte slot holds only part. */
		put_le32(p + 1, len);
		memcpy(p + 5, v, len < MSR_TRACK_LEN ? len : MSR_TRACK_LEN);
	}
	reply(func, 0, buf, sizeof buf);
}

static void nfc_exchange(const request_t *rq)
{
	unsigned char data[1024];
	char key[32];
	int n = -1;

	if (rq->argc >= 1 && rq->len[0] >= 2 && scen_int("nfc_type", 0) != 0) {
		snprintf(key, sizeof key, "nfc_app.%d", rq->arg[0][1]);
		n = scen_hex(key, data, sizeof data);
	}
	if (n <= 0)
		reply(rq->func, -3, NULL, 0); /* NFC_ERR_EXCHANGE: no card or nothing for that app */
	else
		reply(rq->func, n, data, n);
}

static int icc_inserted(int slot)
{
	return slot == 0 && scen_int("icc", 0) != 0;
}

static int icc_status(int slot)
{
	int st = 0;

	if (icc_inserted(slot))
		st |= ICC_STS_INSERTED;
	else
		icc_powered[slot] = 0; /* a card pulled out loses its power */
	if (icc_powered[slot])
		st |= ICC_STS_POWERED | icc_protocol[slot];
	return st;
}

/* The protocol the ATR offers first: T=1 when TD1 names it, else T=0. */
static int atr_protocol(const unsigned char *atr, int n)
{
	int y, i = 2;

	if (n < 2 || !(atr[1] & 0x80))
		return ICC_STS_PROTOCOL_T0;
	for (y = 0x10; y <= 0x40; y <<= 1)
		if (atr[1] & y)
			i++;
	return i < n && (atr[i] & 0x0F) == 1 ? ICC_STS_PROTOCOL_T1 : ICC_STS_PROTOCOL_T0;
}

static void icc_exchange(const request_t *rq, int slot)
{
	unsigned char resp[ICC_APDU_LEN];
	char key[16 + 2 * ICC_APDU_LEN];
	const unsigned char *blk;
	int i, cmdlen, n;

	if (rq->argc < 2 || rq->len[1] < ICC_APDU_LEN + 4 || !icc_powered[slot]) {
		reply(rq->func, -2, NULL, 0); /* ICC_ERR_EXCHANGE */
		return;
	}
	blk = rq->arg[1];
	cmdlen = le32(blk + ICC_APDU_LEN);
	if (cmdlen < 0 || cmdlen > ICC_APDU_LEN)
		cmdlen = 0;
	n = snprintf(key, sizeof key, "icc_apdu.");
	for (i = 0; i < cmdlen; i++)
		n += snprintf(key + n, sizeof key - n, "%02X", blk[i]);
	n = scen_hex(key, resp, sizeof resp);
	if (n < 0) {
		resp[0] = 0x6A; /* file or application not found */
		resp[1] = 0x82;
		n = 2;
	}
	reply(rq->func, 0, resp, n);
}

static void icc_request(const request_t *rq)
{
	unsigned char b[4];
	int slot = rq->argc >= 1 && rq->len[0] >= 1 ? rq->arg[0][0] : -1;
	int ok = slot == 0 || slot == 1;

	if (!ok) {
		b[0] = NAK;
		reply(rq->func, -1, b, 1);
		return;
	}
	switch (rq->func) {
	case 10: /* open */
	case 11: /* close */
		icc_opened[slot] = rq->func == 10;
		icc_powered[slot] = 0;
		if (slot == 0)
			icc_reported = icc_status(0);
		b[0] = ACK;
		reply(rq->func, 0, b, 1);
		break;
	case 12: /* check: inserted or not, power aside */
		put_le32(b, icc_status(slot) & ICC_STS_INSERTED);
		if (slot == 0)
			icc_reported = le32(b);
		reply(rq->func, 0, b, 4);
		break;
	case 13: { /* power on */
		unsigned char atr[256];
		int n = icc_inserted(slot) ? scen_hex("icc_atr", atr, sizeof atr) : -1;

		if (n <= 0) {
			reply(rq->func, -1, NULL, 0); /* ICC_ERR_DETECT: no card, or a mute one */
			break;
		}
		icc_powered[slot] = 1;
		icc_protocol[slot] = atr_protocol(atr, n);
		reply(rq->func, 0, atr, n);
		break;
	}
	case 14: /* power off */
		icc_powered[slot] = 0;
		reply(rq->func, 0, NULL, 0);
		break;
	case 15:
		icc_status(slot);
		icc_exchange(rq, slot);
		break;
	case 17: /* status */
		b[0] = ACK;
		reply(rq->func, icc_status(slot), b, 1);
		break;
	}
}

int handle_cards(const request_t *rq)
{
	unsigned char ack = ACK;

	switch (rq->func) {
	case 1: /* MSR open */
	case 2: /* MSR close */
		reply(rq->func, 0, &ack, 1);
		return 1;
	case 3:
		msr_read(rq->func);
		return 1;
	case 0x1F41: /* NFC open */
	case 0x1F42: /* NFC close */
		reply(rq->func, 0, NULL, 0);
		return 1;
	case 0x1F43: /* NFC detect */
		reply(rq->func, scen_int("nfc_type", 0), NULL, 0);
		return 1;
	case 0x1F44:
		nfc_exchange(rq);
		return 1;
	case 10: case 11: case 12: case 13: case 14: case 15: case 17:
		icc_request(rq);
		return 1;
	}
	return 0;
}

/* While slot 0 is open, a card inserted or pulled out is told unasked, as a check reply. */
void cards_tick(void)
{
	unsigned char b[4];
	int st;

	if (!icc_opened[0])
		return;
	st = icc_status(0) & ICC_STS_INSERTED;
	if (st == (icc_reported & ICC_STS_INSERTED))
		return;
	icc_reported = st;
	put_le32(b, st);
	reply(12, 0, b, 4);
}
