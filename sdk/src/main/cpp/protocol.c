/*
 * native-lib, the protocol half: BtProtocol.makeInRequest and makeInRequest2 build request frames,
 * getOnePacketRaw reads reply frames from the link to the terminal.
 *
 * Request: SI (0x0F), function (int32 LE), argument count N (1 byte), per argument its length
 * (int32 LE) and bytes, SO (0x0E), LRC (XOR of every byte after SI up to and including SO).
 * Reply: STX (0x02), function, R0, byte count (each int32 LE), the bytes, ETX (0x03), LRC (XOR of
 * every byte after STX up to and including ETX). Function 100 is a key press sent unasked.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "link.h"

#define BTPROTOCOL_ERR_READ       (-9)
#define BTPROTOCOL_ERR_LRC        (-8)
#define BTPROTOCOL_ERR_BUF_OVERRUN (-5)
#define BTPROTOCOL_INVALID_ARG    (-2)
#define BTPROTOCOL_GOT_ONEMORE_DATA 1

#define SI  0x0F
#define SO  0x0E
#define STX 0x02
#define ETX 0x03
#define FN_KEY 100

#define REPLY_HEAD 13                 /* STX, function, R0, count */
#define LINK_BUF   (128 * 1024)       /* partial input kept per descriptor */
#define MAX_LINKS  16

static void put_le32(unsigned char *p, int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int get_le32(const unsigned char *p)
{
	return (int)((unsigned)p[0] | (unsigned)p[1] << 8 | (unsigned)p[2] << 16 | (unsigned)p[3] << 24);
}

/* Writes SO and the LRC after the len bytes already in frame; returns the frame length. */
static int close_frame(unsigned char *frame, int len)
{
	unsigned char lrc = 0;
	int i;

	frame[len++] = SO;
	for (i = 1; i < len; i++)
		lrc ^= frame[i];
	frame[len++] = lrc;
	return len;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_BtProtocol_makeInRequest(JNIEnv *env, jclass cls,
		jint func, jbyte argCount, jint count, jbyteArray data, jbyteArray dst)
{
	int nargs = argCount != 0;
	int len = 1 + 4 + 1 + (nargs ? 4 + count : 0) + 2;

	if (nargs && (count < 0 || (count > 0 && (data == NULL || (*env)->GetArrayLength(env, data) < count))))
		return BTPROTOCOL_INVALID_ARG;
	if (dst == NULL || (*env)->GetArrayLength(env, dst) < len)
		return BTPROTOCOL_ERR_BUF_OVERRUN;

	unsigned char *frame = malloc(len);
	if (frame == NULL)
		return BTPROTOCOL_ERR_BUF_OVERRUN;
	int n = 0;
	frame[n++] = SI;
	put_le32(frame + n, func);
	n += 4;
	frame[n++] = nargs;
	if (nargs) {
		put_le32(frame + n, count);
		n += 4;
		if (count > 0)
			(*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *)frame + n);
		n += count;
	}
	n = close_frame(frame, n);
	(*env)->SetByteArrayRegion(env, dst, 0, n, (jbyte *)frame);
	free(frame);
	return n;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_BtProtocol_makeInRequest2(JNIEnv *env, jclass cls,
		jint func, jbyte argCount, jobjectArray args, jbyteArray dst)
{
	int nargs = (unsigned char)argCount;
	int len = 1 + 4 + 1 + 2, i, n;
	int counts[256];
	jbyteArray datas[256];

	if (nargs > 0 && (args == NULL || (*env)->GetArrayLength(env, args) < nargs))
		return BTPROTOCOL_INVALID_ARG;
	for (i = 0; i < nargs; i++) {
		jobject a = (*env)->GetObjectArrayElement(env, args, i);
		if (a == NULL)
			return BTPROTOCOL_INVALID_ARG;
		jclass ac = (*env)->GetObjectClass(env, a);
		counts[i] = (*env)->GetIntField(env, a, (*env)->GetFieldID(env, ac, "mCount", "I"));
		datas[i] = (*env)->GetObjectField(env, a, (*env)->GetFieldID(env, ac, "mData", "[B"));
		if (counts[i] < 0 || (counts[i] > 0 && (datas[i] == NULL
				|| (*env)->GetArrayLength(env, datas[i]) < counts[i])))
			return BTPROTOCOL_INVALID_ARG;
		len += 4 + counts[i];
	}
	if (dst == NULL || (*env)->GetArrayLength(env, dst) < len)
		return BTPROTOCOL_ERR_BUF_OVERRUN;

	unsigned char *frame = malloc(len);
	if (frame == NULL)
		return BTPROTOCOL_ERR_BUF_OVERRUN;
	n = 0;
	frame[n++] = SI;
	put_le32(frame + n, func);
	n += 4;
	frame[n++] = nargs;
	for (i = 0; i < nargs; i++) {
		put_le32(frame + n, counts[i]);
		n += 4;
		if (counts[i] > 0)
			(*env)->GetByteArrayRegion(env, datas[i], 0, counts[i], (jbyte *)frame + n);
		n += counts[i];
	}
	n = close_frame(frame, n);
	(*env)->SetByteArrayRegion(env, dst, 0, n, (jbyte *)frame);
	free(frame);
	return n;
}

/* Partial input per descriptor: what was read but is not yet a whole reply. */
static struct {
	int fd;                 /* -1: slot free */
	int len;
	unsigned char *buf;
} links[MAX_LINKS] = { [0 ... MAX_LINKS - 1] = { -1, 0, NULL } };
static pthread_mutex_t links_lock = PTHREAD_MUTEX_INITIALIZER;

int link_fd(JNIEnv *env, jobject fdObj)
{
	if (fdObj == NULL)
		return -1;
	jclass c = (*env)->GetObjectClass(env, fdObj);
	jfieldID f = (*env)->GetFieldID(env, c, "fd", "I");
	return f ? (*env)->GetIntField(env, fdObj, f) : -1;
}

void link_forget(int fd)
{
	int i;

	pthread_mutex_lock(&links_lock);
	for (i = 0; i < MAX_LINKS; i++)
		if (links[i].fd == fd) {
			links[i].fd = -1;
			links[i].len = 0;
		}
	pthread_mutex_unlock(&links_lock);
}

/* The slot of fd, taking a free one when it has none; NULL when all are taken. Under links_lock. */
static int slot_of(int fd)
{
	int i, free_slot = -1;

	for (i = 0; i < MAX_LINKS; i++) {
		if (links[i].fd == fd)
			return i;
		if (links[i].fd < 0 && free_slot < 0)
			free_slot = i;
	}
	if (free_slot < 0)
		return -1;
	if (links[free_slot].buf == NULL && (links[free_slot].buf = malloc(LINK_BUF)) == NULL)
		return -1;
	links[free_slot].fd = fd;
	links[free_slot].len = 0;
	return free_slot;
}

/* Reads whatever has arrived on fd without waiting; returns 0, or -1 on a read error or hang-up. */
static int drain(int fd, unsigned char *buf, int *len)
{
	struct pollfd pfd = { .fd = fd, .events = POLLIN };

	while (*len < LINK_BUF) {
		int r = poll(&pfd, 1, 0);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0 || (pfd.revents & (POLLERR | POLLNVAL)))
			return -1;
		if (!(pfd.revents & (POLLIN | POLLHUP)))
			return 0;
		ssize_t n = read(fd, buf + *len, LINK_BUF - *len);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		*len += n;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_seltevo_api_BtProtocol_getOnePacketRaw(JNIEnv *env, jclass cls,
		jobject fdObj, jbyteArray funcTbl, jbyteArray r0, jbyteArray count, jbyteArray data,
		jboolean keys)
{
	int fd = link_fd(env, fdObj), s, ret = 0;

	if (fd < 0)
		return BTPROTOCOL_ERR_READ;
	pthread_mutex_lock(&links_lock);
	s = slot_of(fd);
	if (s < 0) {
		pthread_mutex_unlock(&links_lock);
		return BTPROTOCOL_ERR_READ;
	}
	unsigned char *buf = links[s].buf;
	int *len = &links[s].len;
	if (drain(fd, buf, len) < 0) {
		*len = 0;
		pthread_mutex_unlock(&links_lock);
		return BTPROTOCOL_ERR_READ;
	}

	for (;;) {
		int start = 0, n, total, i;
		unsigned char lrc = 0;

		while (start < *len && buf[start] != STX)
			start++;
		memmove(buf, buf + start, *len - start);
		*len -= start;
		if (*len < REPLY_HEAD)
			break;
		n = get_le32(buf + 9);
		if (n < 0 || n > LINK_BUF - REPLY_HEAD - 2) {
			/* not a reply header: look for the next STX */
			memmove(buf, buf + 1, --*len);
			continue;
		}
		total = REPLY_HEAD + n + 2;
		if (*len < total)
			break;
		if (buf[REPLY_HEAD + n] != ETX) {
			memmove(buf, buf + 1, --*len);
			continue;
		}
		for (i = 1; i < total - 1; i++)
			lrc ^= buf[i];
		int func = get_le32(buf + 1);
		if (lrc != buf[total - 1]) {
			ret = BTPROTOCOL_ERR_LRC;
		} else if (func != FN_KEY || keys) {
			if (funcTbl)
				(*env)->SetByteArrayRegion(env, funcTbl, 0, 4, (jbyte *)buf + 1);
			if (r0)
				(*env)->SetByteArrayRegion(env, r0, 0, 4, (jbyte *)buf + 5);
			if (count)
				(*env)->SetByteArrayRegion(env, count, 0, 4, (jbyte *)buf + 9);
			if (data) {
				int room = (*env)->GetArrayLength(env, data);
				(*env)->SetByteArrayRegion(env, data, 0, n < room ? n : room,
						(jbyte *)buf + REPLY_HEAD);
			}
			ret = BTPROTOCOL_GOT_ONEMORE_DATA;
		}
		memmove(buf, buf + total, *len - total);
		*len -= total;
		if (ret != 0)
			break;
	}
	pthread_mutex_unlock(&links_lock);
	return ret;
}
