/*
 * Part of the stand-ins (stubs/): the one helper that the terminal stand-in (ic7200/) and the
 * fingerprint stand-in (fingerprint/) share for the links they make in /dev.
 */
#ifndef DEVLINK_H
#define DEVLINK_H

#include <string.h>
#include <unistd.h>

/* Removes path only when it still links to name, so a link another run made is kept. */
static void remove_link(const char *path, const char *name)
{
	char target[64];
	ssize_t n = readlink(path, target, sizeof target - 1);

	if (n > 0) {
		target[n] = 0;
		if (strcmp(target, name) == 0)
			unlink(path);
	}
}

#endif
