/* Placeholder: the terminal stand-in's main loop is written in issue 3. */
#include "ic7200.h"

int main(void)
{
	return 1;
}
