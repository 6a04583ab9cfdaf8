// Stand-in for the Windows system library user32, which GDIWatcher binds through JNA (see README, "Stand-ins").
// Built by the project's build into the build folder as libuser32; the tests point JNA at it.

/* GetGuiResources flags: count of GDI objects, count of USER objects. */
#define GR_GDIOBJECTS 0
#define GR_USEROBJECTS 1

static int counts[2];

/* The count of the given kind that the process holds; 0 for an unknown kind. The stand-in has one
   process, so the process handle is not read. */
int GetGuiResources(int process, int flags)
{
	(void) process;
	return flags == GR_GDIOBJECTS || flags == GR_USEROBJECTS ? counts[flags] : 0;
}

/* Not in user32: sets the count that GetGuiResources returns for the given kind. */
void SetGuiResources(int flags, int count)
{
	if (flags == GR_GDIOBJECTS || flags == GR_USEROBJECTS)
		counts[flags] = count;
}
