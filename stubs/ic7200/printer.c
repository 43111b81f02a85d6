#include "ic7200.h"

int handle_printer(const request_t *rq)
{
	return 0;
}
