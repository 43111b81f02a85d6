/*
 * Stand-in for the IC7200 terminal's own processor (see main.c for what it is and how it runs):
 * what the request handlers share. main.c reads a request frame, re-reads the scenario and hands
 * the request to each handler in turn until one answers it.
 */
#ifndef IC7200_H
#define IC7200_H

#define MAX_ARGS 8

typedef struct {
	int func;                          /* function code */
	int argc;                          /* number of arguments */
	int len[MAX_ARGS];                 /* each argument's length */
	const unsigned char *arg[MAX_ARGS];/* each argument's bytes */
} request_t;

/* Sends one reply frame: STX, func, R0, count, data, ETX, LRC. */
void reply(int func, int r0, const void *data, int count);
/* Sends one key press unasked (function 100, one byte). */
void send_key(int code);
/* The scenario's value for key, or NULL when it has none. */
const char *scen(const char *key);
/* The scenario's value as a number (decimal, or 0x hex), or dflt. */
int scen_int(const char *key, int dflt);
/* The scenario's value as hex bytes ("3B 02 14" or "3B0214") into out; returns the count, or -1. */
int scen_hex(const char *key, unsigned char *out, int max);
/* Remembers code as the terminal's last error (function 1007). */
void set_last_error(int code);
/* Reads an int32 LE. */
int le32(const unsigned char *p);
/* Writes an int32 LE. */
void put_le32(unsigned char *p, int v);

/* Request handlers: each returns 1 when it answered the request, else 0. */
int handle_cards(const request_t *rq);   /* cards.c: MSR, contactless, contact card */
int handle_printer(const request_t *rq); /* printer.c */
int handle_pay(const request_t *rq);     /* pay.c: authentication and EMV */
/* Called on every turn of the main loop (every few ms), to send what comes unasked. */
void cards_tick(void);

#endif
