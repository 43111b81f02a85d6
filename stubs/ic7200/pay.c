#include "ic7200.h"

int handle_pay(const request_t *rq)
{
	return 0;
}
