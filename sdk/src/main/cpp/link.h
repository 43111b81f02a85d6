/* native-lib: what serial.c and protocol.c share about an open serial link. */
#ifndef LINK_H
#define LINK_H

#include <jni.h>

/* The descriptor number inside a java.io.FileDescriptor, or -1 (null or closed). */
int link_fd(JNIEnv *env, jobject fdObj);
/* Drops the partial input buffered for descriptor fd (it was just opened or is being closed). */
void link_forget(int fd);

#endif
