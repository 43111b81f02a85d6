/* Placeholder: the fingerprint module stand-in is written in issue 7. */
#include <jni.h>
