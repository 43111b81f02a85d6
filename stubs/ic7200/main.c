/*
 * Stand-in for the IC7200 terminal's own processor, the far end of the program's serial links.
 *
 *   ic7200 SCENARIO_FILE KEY_FILE
 *
 * It creates two pseudo-terminals (raw) and links /dev/ttyHSL1 (the link BtPort talks to) and
 * /dev/ttyHSL0 (the external port BtExtPort opens) to them; the links are removed when it ends
 * (SIGTERM, SIGINT, or its parent process going away). Once both links are there it prints
 * "ready" on stdout.
 *
 * On /dev/ttyHSL1 it reads request frames (SI, function int32 LE, argument count, per argument
 * its length int32 LE and bytes, SO, LRC) and sends reply frames (STX, function, R0, byte count,
 * the bytes, ETX, LRC); all numbers little-endian. The scenario file is re-read at every request.
 * /dev/ttyHSL0 sends back every byte it gets.
 *
 * Scenario file: "key=value" lines ('#' starts a comment line); an absent key takes its default.
 * Numbers are decimal or 0x hex.
 *   Link and system commands (main.c):
 *     version=<text>       firmware version text (function 1000), default "IC7200 FW 1.0.0"
 *     serial=<text>        serial number text (1003), default "IC72000000000001"
 *     battery_mv=<number>  battery voltage in millivolts (1005), default 7400
 *     paper=1|0            paper present (0x28 paper feed: R0 0xFF, or 0x35 without), default 1
 *     bad_lrc=<function>   every reply to that function code carries a wrong LRC, default none
 *     silent=<function>    no reply to that function code is sent, default none
 *   The terminal clock (1001/1002) starts at the machine's clock in UTC; 1002 keeps an offset.
 *   Function codes no handler knows get R0 -1 and no bytes, and become the last error (1007).
 *   Card readers (cards.c):
 *     msr_track1=<text>    track 1 of the card swiped (also msr_track2, msr_track3; each may be
 *                          missing), sent as its characters; a length over 128 is reported as is
 *     msr_swipe=<text>     names the swipe: a read uses a swipe up (then "no card", R0 -7) until
 *                          this or a track changes, default none
 *     nfc_type=<number>    contactless card type detect answers (12289 type A), default 0 no card
 *     nfc_app.<n>=<hex>    the card's answer to an exchange for application n (0-255)
 *     icc=1|0              contact card inserted in slot 0 (slot 1 stays empty), default 0; while
 *                          slot 0 is open a change is sent unasked as a check reply (function 12)
 *     icc_atr=<hex>        its ATR (power on fails without), T=1 when TD1 says so, else T=0
 *     icc_apdu.<CMD>=<hex> its answer to command APDU CMD (upper-case hex, no spaces), "6A82"
 *                          for a command it has none for
 *   Printer (printer.c):
 *     print_dir=<path>     folder for printed pages, one PBM (P4, 384 dots wide) a print job,
 *                          named page-0001.pbm on; default the working folder
 *     paper=1|0 (above)    without paper, status (38) and restart (37) give R0 0x35 and a job
 *                          (36) is held unprinted (R0 0x35) until restart finds paper
 *   Authentication and EMV (pay.c; the card is the contact card of icc=1|0 and icc_atr=<hex>):
 *     emv_apps=<label>:<priority>,...  the card's applications in the card's order, default none
 *     emv_track2=<text>    the card's track-2 text "PAN=expiry...", default empty
 *     emv_pin=<digits>     the card's PIN, default 1234
 *     emv_pin_typed=<digits>  the PIN the cardholder types at each prompt, default emv_pin
 *     emv_oda=1|0          the card offers offline data authentication (else a TVR bit), default 1
 *     emv_params=<hex>     terminal parameter bytes (9004), default none
 *     emv_decision=<number>  card action analysis result (9027), default 0
 *     emv_host=<number>    the host's answer (9029), default 0
 *     emv_response=<number>  response code at completion (9101), default 0
 *     emv_refund=<number>  refund flag byte at completion (9101), default 0
 *     amount_file=<path>   9001 writes the amount it took there as ASCII digits, default none
 *
 * Key file: key codes, one a line, decimal or 0x hex (0x00-0x09 digits, 10 "00", 11 "000",
 * 17 backspace, 0x12 cancel, 0x13 enter). Every few ms the stand-in takes what the file holds
 * (under an fcntl write lock), sends each code at once as function 100 with one byte, and empties
 * the file.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <sys/stat.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include "ic7200.h"
#include "../devlink.h"

#define LINK_PATH "/dev/ttyHSL1"
#define EXT_PATH  "/dev/ttyHSL0"

#define SI  0x0F
#define SO  0x0E
#define STX 0x02
#define ETX 0x03

#define FN_KEY         100
#define FN_SW_VER      1000
#define FN_GET_TIME    1001
#define FN_SET_TIME    1002
#define FN_SERIAL_NO   1003
#define FN_BATTERY     1005
#define FN_LAST_ERROR  1007
#define FN_CLEAR_ERROR 1008
#define FN_PAPER_FEED  0x28

#define ACK 0x06
#define NAK 0x15

#define REQ_BUF (1024 * 1024)
#define MAX_KEYS 128

static const char *scenario_path, *key_path;
static int link_fd = -1, ext_fd = -1;
static char link_name[64], ext_name[64];
static volatile sig_atomic_t stopping;
static int last_error;
static long clock_offset;           /* terminal clock less the machine clock, in seconds */

/* ---- the scenario ---- */

static struct { char *key, *value; } keys[MAX_KEYS];
static int nkeys;

static void load_scenario(void)
{
	char line[4096];
	FILE *f;
	int i;

	for (i = 0; i < nkeys; i++) {
		free(keys[i].key);
		free(keys[i].value);
	}
	nkeys = 0;
	if ((f = fopen(scenario_path, "r")) == NULL)
		return;
	while (nkeys < MAX_KEYS && fgets(line, sizeof line, f)) {
		char *k = line, *eq, *v, *end;

		while (*k == ' ' || *k == '\t')
			k++;
		if (*k == '#' || (eq = strchr(k, '=')) == NULL)
			continue;
		for (end = eq; end > k && (end[-1] == ' ' || end[-1] == '\t'); end--)
			;
		*end = 0;
		for (v = eq + 1; *v == ' ' || *v == '\t'; v++)
			;
		for (end = v + strlen(v); end > v && strchr(" \t\r\n", end[-1]); end--)
			;
		*end = 0;
		keys[nkeys].key = strdup(k);
		keys[nkeys].value = strdup(v);
		nkeys++;
	}
	fclose(f);
}

const char *scen(const char *key)
{
	int i;

	for (i = nkeys - 1; i >= 0; i--)
		if (strcmp(keys[i].key, key) == 0)
			return keys[i].value;
	return NULL;
}

static int parse_int(const char *s, int *out)
{
	char *end;
	long v;
	int neg = 0;

	if (*s == '-' || *s == '+')
		neg = *s++ == '-';
	if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X'))
		v = strtol(s + 2, &end, 16);
	else
		v = strtol(s, &end, 10);
	if (end == s || *end != 0)
		return -1;
	*out = neg ? -v : v;
	return 0;
}

int scen_int(const char *key, int dflt)
{
	const char *v = scen(key);
	int n;

	return v && parse_int(v, &n) == 0 ? n : dflt;
}

int scen_hex(const char *key, unsigned char *out, int max)
{
	const char *v = scen(key);
	int count = 0, half = -1;

	if (v == NULL)
		return -1;
	for (; *v; v++) {
		int d;
		if (*v >= '0' && *v <= '9')
			d = *v - '0';
		else if (*v >= 'a' && *v <= 'f')
			d = *v - 'a' + 10;
		else if (*v >= 'A' && *v <= 'F')
			d = *v - 'A' + 10;
		else if (*v == ' ' || *v == ':')
			continue;
		else
			return -1;
		if (half < 0) {
			half = d;
		} else {
			if (count == max)
				return -1;
			out[count++] = half << 4 | d;
			half = -1;
		}
	}
	return half < 0 ? count : -1;
}

/* ---- frames ---- */

int le32(const unsigned char *p)
{
	return (int)((unsigned)p[0] | (unsigned)p[1] << 8 | (unsigned)p[2] << 16 | (unsigned)p[3] << 24);
}

void put_le32(unsigned char *p, int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

void set_last_error(int code)
{
	last_error = code;
}

/* Writes all of buf to the link, giving up when the program has not read it for two seconds. */
static void send_all(int fd, const unsigned char *buf, int len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n > 0) {
			buf += n;
			len -= n;
		} else if (n < 0 && (errno == EAGAIN || errno == EINTR)) {
			fd_set w;
			struct timeval tv = { 2, 0 };
			FD_ZERO(&w);
			FD_SET(fd, &w);
			if (select(fd + 1, NULL, &w, NULL, &tv) == 0) {
				fprintf(stderr, "ic7200: link not read, %d bytes dropped\n", len);
				return;
			}
		} else {
			return;
		}
	}
}

void reply(int func, int r0, const void *data, int count)
{
	unsigned char *f = malloc(count + 15), lrc = 0;
	const char *bad = scen("bad_lrc"), *silent = scen("silent");
	int i, badfunc;

	if (f == NULL || (silent && parse_int(silent, &badfunc) == 0 && badfunc == func)) {
		free(f);
		return;
	}
	f[0] = STX;
	put_le32(f + 1, func);
	put_le32(f + 5, r0);
	put_le32(f + 9, count);
	if (count > 0)
		memcpy(f + 13, data, count);
	f[13 + count] = ETX;
	for (i = 1; i < count + 14; i++)
		lrc ^= f[i];
	if (bad && parse_int(bad, &badfunc) == 0 && badfunc == func)
		lrc ^= 0xFF;
	f[count + 14] = lrc;
	send_all(link_fd, f, count + 15);
	free(f);
}

void send_key(int code)
{
	unsigned char c = code;

	reply(FN_KEY, 0, &c, 1);
}

/* ---- the requests this part answers ---- */

static int valid_date(int y, int mo, int d, int h, int mi, int s)
{
	static const int mdays[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	int leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;

	if (y < 1970 || y > 2099 || mo < 1 || mo > 12 || d < 1)
		return 0;
	if (d > mdays[mo - 1] + (mo == 2 && leap))
		return 0;
	return h >= 0 && h < 24 && mi >= 0 && mi < 60 && s >= 0 && s < 60;
}

static void send_text(int func, const char *text)
{
	reply(func, 0, text, strlen(text) + 1);
}

static int handle_system(const request_t *rq)
{
	unsigned char b[24];
	const char *s;
	struct tm tm;
	time_t t;

	switch (rq->func) {
	case FN_SW_VER:
		s = scen("version");
		send_text(rq->func, s ? s : "IC7200 FW 1.0.0");
		return 1;
	case FN_SERIAL_NO:
		s = scen("serial");
		send_text(rq->func, s ? s : "IC72000000000001");
		return 1;
	case FN_GET_TIME:
		t = time(NULL) + clock_offset;
		gmtime_r(&t, &tm);
		put_le32(b, tm.tm_sec);
		put_le32(b + 4, tm.tm_min);
		put_le32(b + 8, tm.tm_hour);
		put_le32(b + 12, tm.tm_mday);
		put_le32(b + 16, tm.tm_mon);
		put_le32(b + 20, tm.tm_year);
		reply(rq->func, 0, b, 24);
		return 1;
	case FN_SET_TIME: {
		const unsigned char *a = rq->arg[0];
		if (rq->argc < 1 || rq->len[0] < 24
				|| !valid_date(le32(a), le32(a + 4), le32(a + 8), le32(a + 12), le32(a + 16), le32(a + 20))) {
			b[0] = NAK;
			set_last_error(rq->func);
			reply(rq->func, -1, b, 1);
			return 1;
		}
		memset(&tm, 0, sizeof tm);
		tm.tm_year = le32(a) - 1900;
		tm.tm_mon = le32(a + 4) - 1;
		tm.tm_mday = le32(a + 8);
		tm.tm_hour = le32(a + 12);
		tm.tm_min = le32(a + 16);
		tm.tm_sec = le32(a + 20);
		clock_offset = (long)(timegm(&tm) - time(NULL));
		b[0] = ACK;
		reply(rq->func, 0, b, 1);
		return 1;
	}
	case FN_BATTERY:
		b[0] = ACK;
		reply(rq->func, scen_int("battery_mv", 7400), b, 1);
		return 1;
	case FN_LAST_ERROR:
		put_le32(b, last_error);
		reply(rq->func, 0, b, 4);
		return 1;
	case FN_CLEAR_ERROR:
		last_error = 0;
		reply(rq->func, 0, NULL, 0);
		return 1;
	case FN_PAPER_FEED:
		b[0] = ACK;
		reply(rq->func, scen_int("paper", 1) ? 0xFF : 0x35, b, 1);
		return 1;
	}
	return 0;
}

static void dispatch(const request_t *rq)
{
	load_scenario();
	if (handle_system(rq) || handle_cards(rq) || handle_printer(rq) || handle_pay(rq))
		return;
	set_last_error(rq->func);
	reply(rq->func, -1, NULL, 0);
}

/* Takes the whole requests at the start of buf; returns how many bytes were used up. */
static int take_requests(unsigned char *buf, int len)
{
	int pos = 0;

	while (pos < len) {
		request_t rq;
		int p, i;
		unsigned char lrc = 0;

		if (buf[pos] != SI) {
			pos++;
			continue;
		}
		p = pos + 6;
		if (p > len)
			break;
		rq.func = le32(buf + pos + 1);
		rq.argc = buf[pos + 5];
		if (rq.argc > MAX_ARGS) {
			pos++;
			continue;
		}
		for (i = 0; i < rq.argc && p + 4 <= len; i++) {
			rq.len[i] = le32(buf + p);
			if (rq.len[i] < 0 || rq.len[i] > REQ_BUF) {
				rq.argc = -1;
				break;
			}
			rq.arg[i] = buf + p + 4;
			p += 4 + rq.len[i];
		}
		if (rq.argc < 0) {
			pos++;
			continue;
		}
		if (i < rq.argc || p + 2 > len)
			break;                  /* not all there yet */
		if (buf[p] != SO) {
			pos++;
			continue;
		}
		for (i = pos + 1; i <= p; i++)
			lrc ^= buf[i];
		if (lrc != buf[p + 1]) {
			fprintf(stderr, "ic7200: request %d with a wrong LRC ignored\n", rq.func);
		} else {
			for (i = rq.argc; i < MAX_ARGS; i++) {
				rq.len[i] = 0;
				rq.arg[i] = NULL;
			}
			dispatch(&rq);
		}
		pos = p + 2;
	}
	if (pos == len || len < REQ_BUF)
		return pos;
	return len;                     /* a full buffer with no whole request: drop it */
}

/* ---- key file ---- */

static void take_keys(void)
{
	struct stat st;
	struct flock lk = { .l_type = F_WRLCK, .l_whence = SEEK_SET };
	char text[4096], *line, *save;
	ssize_t n;
	int fd;

	if (stat(key_path, &st) != 0 || st.st_size == 0)
		return;
	if ((fd = open(key_path, O_RDWR)) < 0)
		return;
	if (fcntl(fd, F_SETLKW, &lk) == 0) {
		n = read(fd, text, sizeof text - 1);
		text[n > 0 ? n : 0] = 0;
		if (ftruncate(fd, 0) != 0)
			perror("ic7200: key file");
		for (line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
			int code;
			while (*line == ' ' || *line == '\t')
				line++;
			if (*line && parse_int(line, &code) == 0)
				send_key(code);
		}
	}
	close(fd);
}

/* ---- pseudo-terminals and the loop ---- */

static int make_pty(const char *path, char *name, size_t size)
{
	struct termios tio;
	struct stat st;
	int fd = posix_openpt(O_RDWR | O_NOCTTY), slave;

	if (fd < 0 || grantpt(fd) != 0 || unlockpt(fd) != 0 || ptsname_r(fd, name, size) != 0) {
		perror("ic7200: pseudo-terminal");
		exit(1);
	}
	/* The stand-in keeps the slave open too, so the master never sees a hang-up while the
	 * program has the port closed; raw, so nothing is echoed or changed on the way. */
	slave = open(name, O_RDWR | O_NOCTTY);
	if (slave < 0 || tcgetattr(slave, &tio) != 0) {
		perror("ic7200: pseudo-terminal");
		exit(1);
	}
	cfmakeraw(&tio);
	tcsetattr(slave, TCSANOW, &tio);
	if (lstat(path, &st) == 0) {
		if (!S_ISLNK(st.st_mode)) {
			fprintf(stderr, "ic7200: %s exists and is no link\n", path);
			exit(1);
		}
		unlink(path);
	}
	if (symlink(name, path) != 0) {
		perror(path);
		exit(1);
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	return fd;
}

static void on_signal(int sig)
{
	stopping = 1;
}

int main(int argc, char **argv)
{
	static unsigned char req[REQ_BUF];
	int req_len = 0;
	pid_t parent = getppid();
	struct sigaction sa;

	if (argc != 3) {
		fprintf(stderr, "usage: %s SCENARIO_FILE KEY_FILE\n", argv[0]);
		return 2;
	}
	scenario_path = argv[1];
	key_path = argv[2];

	memset(&sa, 0, sizeof sa);
	sa.sa_handler = on_signal;
	sigaction(SIGTERM, &sa, NULL);
	sigaction(SIGINT, &sa, NULL);
	sigaction(SIGHUP, &sa, NULL);
	signal(SIGPIPE, SIG_IGN);

	link_fd = make_pty(LINK_PATH, link_name, sizeof link_name);
	ext_fd = make_pty(EXT_PATH, ext_name, sizeof ext_name);
	load_scenario();
	printf("ready %s=%s %s=%s\n", LINK_PATH, link_name, EXT_PATH, ext_name);
	fflush(stdout);

	while (!stopping && getppid() == parent) {
		struct timeval tv = { 0, 5000 };
		fd_set r;
		ssize_t n;

		FD_ZERO(&r);
		FD_SET(link_fd, &r);
		FD_SET(ext_fd, &r);
		if (select((link_fd > ext_fd ? link_fd : ext_fd) + 1, &r, NULL, NULL, &tv) < 0) {
			if (errno != EINTR)
				break;
			continue;
		}
		if (FD_ISSET(ext_fd, &r)) {
			unsigned char echo[4096];
			if ((n = read(ext_fd, echo, sizeof echo)) > 0)
				send_all(ext_fd, echo, n);
		}
		if (FD_ISSET(link_fd, &r) && (n = read(link_fd, req + req_len, REQ_BUF - req_len)) > 0) {
			int used;
			req_len += n;
			used = take_requests(req, req_len);
			memmove(req, req + used, req_len - used);
			req_len -= used;
		}
		take_keys();
		load_scenario();
		cards_tick();
	}
	remove_link(LINK_PATH, link_name);
	remove_link(EXT_PATH, ext_name);
	return 0;
}
