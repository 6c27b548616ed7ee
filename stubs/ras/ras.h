/* Stand-in for the Windows header <ras.h>, not the real one: only what ppp.c uses, ANSI names. */
#ifndef _RAS_H
#define _RAS_H

#define RAS_MaxEntryName 256

typedef struct RasConnection *HRASCONN;

typedef enum tagRASCONNSTATE {
	RASCS_OpenPort = 0,
	RASCS_Connected = 0x2000,
	RASCS_Disconnected
} RASCONNSTATE;

typedef struct tagRASENTRYNAME {
	DWORD dwSize;
	CHAR szEntryName[RAS_MaxEntryName + 1];
} RASENTRYNAME;

typedef struct tagRASCONN {
	DWORD dwSize;
	HRASCONN hrasconn;
	CHAR szEntryName[RAS_MaxEntryName + 1];
} RASCONN;

typedef struct tagRASCONNSTATUS {
	DWORD dwSize;
	RASCONNSTATE rasconnstate;
	DWORD dwError;
} RASCONNSTATUS;

typedef struct tagRASDIALPARAMS {
	DWORD dwSize;
	CHAR szEntryName[RAS_MaxEntryName + 1];
} RASDIALPARAMS;

DWORD RasEnumEntries(LPSTR reserved, LPSTR phonebook, RASENTRYNAME *entries, DWORD *cb, DWORD *count);
DWORD RasEnumConnections(RASCONN *conns, DWORD *cb, DWORD *count);
DWORD RasDial(LPVOID extensions, LPSTR phonebook, RASDIALPARAMS *params, DWORD notifierType, LPVOID notifier,
		HRASCONN *conn);
DWORD RasGetConnectStatus(HRASCONN conn, RASCONNSTATUS *status);
DWORD RasHangUp(HRASCONN conn);
DWORD RasGetErrorString(UINT error, LPSTR buffer, DWORD size);

#endif
