/*
 * native-lib, the serial port half: SerialPort.native_open opens a serial device and sets it raw
 * at the given baud rate, returning a java.io.FileDescriptor (null on failure); native_close closes
 * the SerialPort's descriptor (its mFd). The descriptor stays blocking, for the Java
 * streams; BtProtocol's reader (protocol.c) polls it so that it never blocks.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include "link.h"

static speed_t baud_to_speed(int baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL Java_com_seltevo_api_SerialPort_native_1open(JNIEnv *env, jclass cls,
		jstring path, jint baudrate, jint flags)
{
	speed_t speed = baud_to_speed(baudrate);
	struct termios tio;
	const char *p;
	int fd;

	if (path == NULL || speed == 0)
		return NULL;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return NULL;
	fd = open(p, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd < 0)
		return NULL;

	if (tcgetattr(fd, &tio) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&tio);
	tio.c_cflag |= CLOCAL | CREAD;
	tio.c_cc[VMIN] = 1;
	tio.c_cc[VTIME] = 0;
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	if (tcsetattr(fd, TCSANOW, &tio) != 0) {
		close(fd);
		return NULL;
	}
	link_forget(fd);

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	if (fdClass == NULL) {
		close(fd);
		return NULL;
	}
	jmethodID ctor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
	jobject result = ctor && fdField ? (*env)->NewObject(env, fdClass, ctor) : NULL;
	if (result == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, result, fdField, fd);
	return result;
}

JNIEXPORT void JNICALL Java_com_seltevo_api_SerialPort_native_1close(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/seltevo/api/SerialPort");
	if (cls == NULL)
		return;
	jfieldID mFdField = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
	if (mFdField == NULL)
		return;
	jobject mFd = (*env)->GetObjectField(env, thiz, mFdField);
	int fd = link_fd(env, mFd);
	if (fd < 0)
		return;
	link_forget(fd);
	close(fd);
	/* The Java streams still hold this FileDescriptor: mark it closed so they cannot reach a
	 * descriptor that the number is given to later. */
	jclass fdClass = (*env)->GetObjectClass(env, mFd);
	(*env)->SetIntField(env, mFd, (*env)->GetFieldID(env, fdClass, "fd", "I"), -1);
}
