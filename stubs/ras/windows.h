/* Stand-in for the Windows header <windows.h>, not the real one: only what ppp.c and ras.h use. */
#ifndef _WINDOWS_H
#define _WINDOWS_H

typedef unsigned int UINT;
typedef unsigned int DWORD;
typedef char CHAR;
typedef char *LPSTR;
typedef void *LPVOID;
#define VOID void
#define WINAPI

void Sleep(DWORD milliseconds);

#endif
