/*
 * Stand-in for the IC7200 terminal's authentication and EMV level-2 kernel (see main.c for the
 * stand-in as a whole and the scenario keys of this part). It answers BtAuth (3000-3002) and
 * BtEmvL2Device (9001-9999).
 *
 * Authentication: 3000 makes a fresh random 24-byte challenge and sends it encrypted with XTEA
 * (each 8-byte block as two big-endian words, 32 cycles) under the 128-bit key that native-lib
 * (sdk/src/main/cpp/auth.c) holds too; 3001 acknowledges when the key it gets is the plain
 * challenge, which then is used up.
 *
 * EMV: the card is the scenario's contact card (icc, icc_atr) with its applications, track-2 data
 * and PIN (emv_* keys). Cardholder verification prompts (9018) and sends the PIN the cardholder
 * types as key presses, up to three tries. The TVR (5 bytes) starts clear at 9002 and 9200 and
 * gets "offline data authentication not performed" at 9015 when the card has none, and
 * "cardholder verification not successful" and "PIN try limit exceeded" when all tries fail.
 */
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include "ic7200.h"

#define FN_AUTH_REQ   3000
#define FN_AUTH_RES   3001
#define FN_AUTH_CLOSE 3002

#define FN_TOTAL_AMOUNT    9001
#define FN_OPEN            9002
#define FN_POWERUP         9003
#define FN_SEL_TRM_PARA    9004
#define FN_CANDIDATE_LIST  9011
#define FN_MAKE_APP_LIST   9012
#define FN_PROCESS_OPTION  9013
#define FN_READ_APP_DATA   9014
#define FN_OFFLINE_AUTH    9015
#define FN_RESTRICT        9016
#define FN_CARDHOLDER_VER  9017
#define FN_PIN_DISPLAY     9018
#define FN_RISK_MANAGE     9025
#define FN_TERM_ACTION     9026
#define FN_CARD_ACTION     9027
#define FN_ONLINE          9029
#define FN_COMPLETION      9101
#define FN_SELECT_AID      9901
#define FN_CONTINUOUS      9200
#define FN_CLOSE           9999

#define ACK 0x06
#define NAK 0x15
#define KEY_ENTER 0x13

#define CHALLENGE_LEN 24
#define APP_ENTRY 64
#define MAX_APPS 10
#define PIN_TRIES 3

static const uint32_t auth_key[4] = { 0x5EC1B7A3, 0x2F94D06E, 0xA83C15F2, 0x71DE4B09 };

static unsigned char challenge[CHALLENGE_LEN];
static int have_challenge;
static unsigned char tvr[5];

/* ---- authentication ---- */

static uint32_t be32(const unsigned char *p)
{
	return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void put_be32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static void xtea_encrypt_block(unsigned char *b, const uint32_t k[4])
{
	const uint32_t delta = 0x9E3779B9;
	uint32_t v0 = be32(b), v1 = be32(b + 4), sum = 0;
	int i;

	for (i = 0; i < 32; i++) {
		v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
		sum += delta;
		v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
	}
	put_be32(b, v0);
	put_be32(b + 4, v1);
}

static int random_bytes(unsigned char *buf, int len)
{
	FILE *f = fopen("/dev/urandom", "rb");
	int ok = f && fread(buf, 1, len, f) == (size_t)len;

	if (f)
		fclose(f);
	return ok;
}

static void auth_request(int func)
{
	unsigned char enc[CHALLENGE_LEN];
	int i;

	if (!random_bytes(challenge, CHALLENGE_LEN)) {
		have_challenge = 0;
		reply(func, -1, NULL, 0);
		return;
	}
	have_challenge = 1;
	memcpy(enc, challenge, CHALLENGE_LEN);
	for (i = 0; i < CHALLENGE_LEN; i += 8)
		xtea_encrypt_block(enc + i, auth_key);
	reply(func, 0, enc, CHALLENGE_LEN);
}

static void auth_response(const request_t *rq)
{
	unsigned char b = NAK;

	if (have_challenge && rq->argc >= 1 && rq->len[0] == CHALLENGE_LEN
			&& memcmp(rq->arg[0], challenge, CHALLENGE_LEN) == 0)
		b = ACK;
	have_challenge = 0;           /* one answer per challenge */
	reply(rq->func, b == ACK ? 0 : -1, &b, 1);
}

/* ---- the card ---- */

static int card_present(void)
{
	return scen_int("icc", 0) != 0;
}

/*
 * The card's applications from emv_apps ("LABEL:PRIORITY,..."), in the card's order, as 64-byte
 * entries: the label from byte 0 (zero-padded), the priority at byte 62. Returns their number.
 */
static int card_apps(unsigned char *list)
{
	const char *s = card_present() ? scen("emv_apps") : NULL;
	int n = 0;

	memset(list, 0, APP_ENTRY * MAX_APPS);
	while (s && *s && n < MAX_APPS) {
		const char *end = strchr(s, ','), *colon;
		int len = end ? end - s : (int)strlen(s), label, prio = 0;

		colon = memchr(s, ':', len);
		label = colon ? colon - s : len;
		if (label > 61)
			label = 61;
		if (colon)
			sscanf(colon + 1, "%d", &prio);
		memcpy(list + n * APP_ENTRY, s, label);
		list[n * APP_ENTRY + 62] = prio;
		n++;
		s = end ? end + 1 : NULL;
	}
	return n;
}

/* The card number buffer: byte 0 the track-2 text's length, then the text. Returns its size. */
static int card_number(unsigned char *buf, int max)
{
	const char *t = card_present() ? scen("emv_track2") : NULL;
	int len = t ? (int)strlen(t) : 0;

	if (len > max - 1)
		len = max - 1;
	buf[0] = len;
	memcpy(buf + 1, t ? t : "", len);
	return len + 1;
}

/*
 * Asks for the PIN up to three times: a prompt (9018, one byte: the tries left), then the PIN
 * the cardholder types (emv_pin_typed) as key presses, enter last. Returns 1 when it was the
 * card's PIN (emv_pin).
 */
static int verify_pin(void)
{
	const char *pin = scen("emv_pin"), *typed = scen("emv_pin_typed");
	int tries;

	if (pin == NULL)
		pin = "1234";
	if (typed == NULL)
		typed = pin;
	for (tries = PIN_TRIES; tries > 0; tries--) {
		unsigned char left = tries;
		const char *p;

		reply(FN_PIN_DISPLAY, 0, &left, 1);
		for (p = typed; *p; p++)
			if (*p >= '0' && *p <= '9')
				send_key(*p - '0');
		send_key(KEY_ENTER);
		if (strcmp(typed, pin) == 0)
			return 1;
	}
	tvr[2] |= 0x80 | 0x20;
	return 0;
}

/* Completion: R0 the host's response code, one byte the refund flag. */
static void completion(void)
{
	unsigned char refund = scen_int("emv_refund", 0);

	reply(FN_COMPLETION, scen_int("emv_response", 0), &refund, 1);
}

/* 9001: one argument of digits, all as values 0-9 or all as ASCII. */
static void total_amount(const request_t *rq)
{
	char digits[64];
	int i, n = rq->argc >= 1 ? rq->len[0] : 0, values = 1, ascii = 1;
	const char *out = scen("amount_file");

	if (n <= 0 || n >= (int)sizeof digits) {
		reply(rq->func, -1, NULL, 0);
		return;
	}
	for (i = 0; i < n; i++) {
		unsigned char c = rq->arg[0][i];
		values &= c <= 9;
		ascii &= c >= '0' && c <= '9';
		digits[i] = c <= 9 ? c + '0' : c;
	}
	digits[n] = 0;
	if (!values && !ascii) {
		reply(rq->func, -1, NULL, 0);
		return;
	}
	if (out) {
		FILE *f = fopen(out, "w");
		if (f) {
			fputs(digits, f);
			fclose(f);
		}
	}
	reply(rq->func, 0, NULL, 0);
}

static void continuous(const request_t *rq)
{
	unsigned char list[APP_ENTRY * MAX_APPS], buf[100], b;
	int n = card_apps(list), app = rq->argc >= 1 && rq->len[0] >= 4 ? le32(rq->arg[0]) : 0;

	memset(tvr, 0, sizeof tvr);
	if (!card_present()) {
		reply(FN_POWERUP, -1, NULL, 0);
		return;
	}
	if (app == 0 && n > 1) {
		reply(FN_MAKE_APP_LIST, n, list, n * APP_ENTRY);
		return;
	}
	if (app == 0)
		app = 1;
	if (app < 1 || app > n) {
		b = NAK;
		reply(FN_SELECT_AID, -1, &b, 1);
		return;
	}
	if (scen_int("emv_oda", 1) == 0)
		tvr[0] |= 0x80;
	if (!verify_pin()) {
		reply(FN_CARDHOLDER_VER, -1, tvr, sizeof tvr);
		return;
	}
	completion();
	reply(FN_CONTINUOUS, 0, buf, card_number(buf, sizeof buf));
}

int handle_pay(const request_t *rq)
{
	unsigned char buf[APP_ENTRY * MAX_APPS], b;
	int n;

	switch (rq->func) {
	case FN_AUTH_REQ:
		auth_request(rq->func);
		return 1;
	case FN_AUTH_RES:
		auth_response(rq);
		return 1;
	case FN_AUTH_CLOSE:
		have_challenge = 0;
		b = ACK;
		reply(rq->func, 0, &b, 1);
		return 1;
	case FN_TOTAL_AMOUNT:
		total_amount(rq);
		return 1;
	case FN_OPEN:
		memset(tvr, 0, sizeof tvr);
		reply(rq->func, 0, NULL, 0);
		return 1;
	case FN_POWERUP:
		if (!card_present()) {
			reply(rq->func, -1, NULL, 0);
			return 1;
		}
		n = scen_hex("icc_atr", buf, 33);
		reply(rq->func, 0, buf, n > 0 ? n : 0);
		return 1;
	case FN_SEL_TRM_PARA:
		n = scen_hex("emv_params", buf, 500);
		reply(rq->func, 0, buf, n > 0 ? n : 0);
		return 1;
	case FN_CANDIDATE_LIST:
		reply(rq->func, card_apps(buf), NULL, 0);
		return 1;
	case FN_MAKE_APP_LIST:
		n = card_apps(buf);
		reply(rq->func, n, buf, n * APP_ENTRY);
		return 1;
	case FN_SELECT_AID:
		n = card_apps(buf);
		if (rq->argc >= 1 && rq->len[0] >= 4 && le32(rq->arg[0]) >= 1 && le32(rq->arg[0]) <= n) {
			b = ACK;
			reply(rq->func, 0, &b, 1);
		} else {
			b = NAK;
			reply(rq->func, -1, &b, 1);
		}
		return 1;
	case FN_OFFLINE_AUTH:
		if (scen_int("emv_oda", 1) == 0)
			tvr[0] |= 0x80;
		reply(rq->func, 0, NULL, 0);
		return 1;
	case FN_PROCESS_OPTION:
	case FN_RESTRICT:
	case FN_RISK_MANAGE:
	case FN_TERM_ACTION:
		reply(rq->func, 0, NULL, 0);
		return 1;
	case FN_READ_APP_DATA:
		reply(rq->func, 0, buf, card_number(buf, 100));
		return 1;
	case FN_CARDHOLDER_VER:
		n = verify_pin();
		reply(rq->func, n ? 0 : -1, tvr, sizeof tvr);
		return 1;
	case FN_CARD_ACTION:
		reply(rq->func, scen_int("emv_decision", 0), NULL, 0);
		return 1;
	case FN_ONLINE:
		reply(rq->func, scen_int("emv_host", 0), NULL, 0);
		return 1;
	case FN_COMPLETION:
		completion();
		return 1;
	case FN_CONTINUOUS:
		continuous(rq);
		return 1;
	case FN_CLOSE:
		b = ACK;
		reply(rq->func, 0, &b, 1);
		return 1;
	}
	return 0;
}
