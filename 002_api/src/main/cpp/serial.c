/* Placeholder: the serial link natives are written in issue 3. */
#include <jni.h>
