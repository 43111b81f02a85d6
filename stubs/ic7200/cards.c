#include "ic7200.h"

int handle_cards(const request_t *rq)
{
	return 0;
}

void cards_tick(void)
{
}
