/*
 * Stand-in for Windows RAS (rasapi32), not the real one: only the calls that ppp.c makes. The phonebook is the
 * file named by the environment variable RAS_PHONEBOOK, an entry a "[name]" line. Connections are kept in this
 * process: a dial always runs in the background and is connected a moment after it starts.
 */
#define _POSIX_C_SOURCE 199309L
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <windows.h>
#include <ras.h>

#define ERROR_INVALID_HANDLE 6
#define ERROR_INVALID_PARAMETER 87
#define ERROR_BUFFER_TOO_SMALL 603
#define ERROR_CANNOT_OPEN_PHONEBOOK 621
#define ERROR_CANNOT_FIND_PHONEBOOK_ENTRY 623
#define DIAL_SECONDS 0.3

struct RasConnection {
	CHAR name[RAS_MaxEntryName + 1];
	double dialed;
	struct RasConnection *next;
};

static struct RasConnection *connections;

static double now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

void Sleep(DWORD milliseconds) {
	struct timespec t = { milliseconds / 1000, milliseconds % 1000 * 1000000L };
	nanosleep(&t, NULL);
}

/* Reads the next entry name from the phonebook into name; 0 at its end. */
static int nextEntry(FILE *phonebook, CHAR *name) {
	char line[RAS_MaxEntryName + 3], *end;
	while (fgets(line, sizeof(line), phonebook))
		if (line[0] == '[' && (end = strchr(line, ']')) != NULL) {
			*end = 0;
			strcpy(name, line + 1);
			return 1;
		}
	return 0;
}

static FILE *openPhonebook(void) {
	const char *path = getenv("RAS_PHONEBOOK");
	return path == NULL ? NULL : fopen(path, "r");
}

DWORD RasEnumEntries(LPSTR reserved, LPSTR phonebook, RASENTRYNAME *entries, DWORD *cb, DWORD *count) {
	CHAR name[RAS_MaxEntryName + 1];
	DWORD room = *cb / sizeof(RASENTRYNAME);
	FILE *f = openPhonebook();
	if (f == NULL)
		return ERROR_CANNOT_OPEN_PHONEBOOK;
	for (*count = 0; nextEntry(f, name); ++*count)
		if (*count < room) {
			entries[*count].dwSize = sizeof(RASENTRYNAME);
			strcpy(entries[*count].szEntryName, name);
		}
	fclose(f);
	*cb = *count * sizeof(RASENTRYNAME);
	return *count > room ? ERROR_BUFFER_TOO_SMALL : 0;
}

DWORD RasEnumConnections(RASCONN *conns, DWORD *cb, DWORD *count) {
	DWORD room = *cb / sizeof(RASCONN);
	struct RasConnection *c;
	for (*count = 0, c = connections; c != NULL; c = c->next, ++*count)
		if (*count < room) {
			conns[*count].dwSize = sizeof(RASCONN);
			conns[*count].hrasconn = c;
			strcpy(conns[*count].szEntryName, c->name);
		}
	*cb = *count * sizeof(RASCONN);
	return *count > room ? ERROR_BUFFER_TOO_SMALL : 0;
}

/* Dialing an entry that is already dialed gives its connection again. */
DWORD RasDial(LPVOID extensions, LPSTR phonebook, RASDIALPARAMS *params, DWORD notifierType, LPVOID notifier,
		HRASCONN *conn) {
	CHAR name[RAS_MaxEntryName + 1];
	struct RasConnection **c = &connections;
	int found = 0;
	FILE *f = openPhonebook();
	if (f == NULL)
		return ERROR_CANNOT_OPEN_PHONEBOOK;
	while (!found && nextEntry(f, name))
		found = strcmp(name, params->szEntryName) == 0;
	fclose(f);
	if (!found)
		return ERROR_CANNOT_FIND_PHONEBOOK_ENTRY;
	for (; *c != NULL; c = &(*c)->next)
		if (strcmp((*c)->name, name) == 0) {
			*conn = *c;
			return 0;
		}
	*c = calloc(1, sizeof(struct RasConnection));
	strcpy((*c)->name, name);
	(*c)->dialed = now();
	*conn = *c;
	return 0;
}

/* The link of conn, NULL when it is not a connection of this process. */
static struct RasConnection **find(HRASCONN conn) {
	struct RasConnection **c = &connections;
	while (*c != NULL && *c != conn)
		c = &(*c)->next;
	return *c == NULL ? NULL : c;
}

DWORD RasGetConnectStatus(HRASCONN conn, RASCONNSTATUS *status) {
	if (find(conn) == NULL)
		return ERROR_INVALID_HANDLE;
	status->rasconnstate = now() - conn->dialed < DIAL_SECONDS ? RASCS_OpenPort : RASCS_Connected;
	status->dwError = 0;
	return 0;
}

DWORD RasHangUp(HRASCONN conn) {
	struct RasConnection **c = find(conn);
	if (c == NULL)
		return ERROR_INVALID_HANDLE;
	*c = conn->next;
	free(conn);
	return 0;
}

DWORD RasGetErrorString(UINT error, LPSTR buffer, DWORD size) {
	const char *text;
	switch (error) {
	case ERROR_INVALID_HANDLE: text = "The handle is invalid."; break;
	case ERROR_BUFFER_TOO_SMALL: text = "The buffer is too small."; break;
	case ERROR_CANNOT_OPEN_PHONEBOOK: text = "The system could not open the phone book file."; break;
	case ERROR_CANNOT_FIND_PHONEBOOK_ENTRY: text = "The system could not find the phone book entry for this connection."; break;
	default: return ERROR_INVALID_PARAMETER;
	}
	snprintf(buffer, size, "%s", text);
	return 0;
}
