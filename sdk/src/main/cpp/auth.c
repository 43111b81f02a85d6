/*
 * native-lib: BtAuth's key decryption. The terminal sends its authentication challenge encrypted
 * with a 128-bit key that it shares with this SDK; decrypt_keyEx returns the plain challenge, which
 * BtAuth.authResponse sends back. The cipher is XTEA (64-bit blocks, 32 cycles), each 8-byte block
 * read as two big-endian 32-bit words; bytes after the last whole block are returned as they came.
 * The same key is held by the terminal stand-in (stubs/ic7200/pay.c).
 * BtAuth's other natives (encrypt_key, decrypt_key, get_data) are called by nothing and not written.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static const uint32_t auth_key[4] = { 0x5EC1B7A3, 0x2F94D06E, 0xA83C15F2, 0x71DE4B09 };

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

static void xtea_decrypt_block(unsigned char *b, const uint32_t k[4])
{
	const uint32_t delta = 0x9E3779B9;
	uint32_t v0 = be32(b), v1 = be32(b + 4), sum = delta * 32;
	int i;

	for (i = 0; i < 32; i++) {
		v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
		sum -= delta;
		v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
	}
	put_be32(b, v0);
	put_be32(b + 4, v1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_seltevo_api_BtAuth_decrypt_1keyEx(JNIEnv *env, jobject self, jbyteArray encrypted)
{
	jsize len, i;
	unsigned char *buf;
	jbyteArray out;

	if (encrypted == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, encrypted);
	buf = malloc(len > 0 ? len : 1);
	if (buf == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, encrypted, 0, len, (jbyte *)buf);
	for (i = 0; i + 8 <= len; i += 8)
		xtea_decrypt_block(buf + i, auth_key);
	out = (*env)->NewByteArray(env, len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)buf);
	free(buf);
	return out;
}
