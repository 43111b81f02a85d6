/*
 * native-lib: the printer's raster packing for BtPrnDevice.getPrintImage.
 */
#include <jni.h>
#include <stdlib.h>

/*
 * Packs count ARGB pixels into count / 8 bytes written from buff[index + 1] on, most significant
 * bit first: bit 1 for a light pixel (text is drawn white on black), the opposite when reverse.
 * Returns the index of the last byte written; the caller adds 1 to reach the next free byte.
 */
JNIEXPORT jint JNICALL Java_com_seltevo_api_BtPrnDevice_getPrintImage(JNIEnv *env, jobject thiz,
		jbyteArray buff, jintArray pixels, jint index, jint count, jboolean reverse)
{
	int nbytes = count / 8;
	jint *px;
	jbyte *out;
	int i;

	if (nbytes <= 0)
		return index;
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (px == NULL)
		return index;
	out = calloc(nbytes, 1);
	if (out == NULL) {
		(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
		return index;
	}
	for (i = 0; i < nbytes * 8; i++) {
		unsigned int c = (unsigned int)px[i];
		unsigned int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
		/* Luminance on 0..255: light from 128 up. */
		int light = (r * 299 + g * 587 + b * 114) / 1000 >= 128;

		if (light != (reverse != JNI_FALSE))
			out[i / 8] |= (jbyte)(0x80 >> (i % 8));
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
	/* Throws ArrayIndexOutOfBoundsException if the rows do not fit after index. */
	(*env)->SetByteArrayRegion(env, buff, index + 1, nbytes, out);
	free(out);
	return index + nbytes;
}
