/*
 * ppp.dll: the native methods of ru.torteza.ppp.WindowsConnectionManager over Windows RAS (ANSI calls, so
 * entry names cross as cp1251 bytes). Failures are thrown as DialupException with RAS's own text.
 */
#include <stdio.h>
#include <string.h>
#include <windows.h>
#include <ras.h>
#include <jni.h>

/* Connection.STATE_* */
#define STATE_CONNECT 0
#define STATE_DISCONNECT 1
#define STATE_CONNECTING 2
#define MAX_CONNECTIONS 64
#define POLL_MILLISECONDS 100

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_ru_torteza_ppp_WindowsConnectionManager_##name

static void throwDialup(JNIEnv *env, const char *message) {
	jclass cls = (*env)->FindClass(env, "ru/torteza/ppp/DialupException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

static void throwRas(JNIEnv *env, DWORD error) {
	char message[512];
	if (RasGetErrorString(error, message, sizeof(message)) != 0)
		snprintf(message, sizeof(message), "RAS error %u", (unsigned) error);
	throwDialup(env, message);
}

/* Copies the name's bytes into a NUL-terminated entry name; 0, with an exception, when it is too long. */
static int getName(JNIEnv *env, jbyteArray bytes, CHAR *name) {
	jsize length = (*env)->GetArrayLength(env, bytes);
	if (length > RAS_MaxEntryName) {
		throwDialup(env, "Connection name is too long");
		return 0;
	}
	(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) name);
	name[length] = 0;
	return 1;
}

/* byte[][] of count names, each step bytes after the one before. */
static jobjectArray toArray(JNIEnv *env, const CHAR *name, size_t step, DWORD count) {
	jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
	DWORD i;
	for (i = 0; result != NULL && i < count; i++, name += step) {
		jsize length = strlen(name);
		jbyteArray bytes = (*env)->NewByteArray(env, length);
		if (bytes == NULL)
			return NULL;
		(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) name);
		(*env)->SetObjectArrayElement(env, result, i, bytes);
		(*env)->DeleteLocalRef(env, bytes);
	}
	return result;
}

/* The active connections; 0, with an exception, on a RAS error. */
static int enumConnections(JNIEnv *env, RASCONN *conns, DWORD *count) {
	DWORD cb = sizeof(RASCONN) * MAX_CONNECTIONS, error;
	conns[0].dwSize = sizeof(RASCONN);
	if ((error = RasEnumConnections(conns, &cb, count)) != 0)
		throwRas(env, error);
	return error == 0;
}

/* The connection dialed under the name, NULL when there is none or an exception is pending. */
static HRASCONN findConnection(JNIEnv *env, jbyteArray bytes) {
	RASCONN conns[MAX_CONNECTIONS];
	CHAR name[RAS_MaxEntryName + 1];
	DWORD count, i;
	if (getName(env, bytes, name) && enumConnections(env, conns, &count))
		for (i = 0; i < count; i++)
			if (strcmp(conns[i].szEntryName, name) == 0)
				return conns[i].hrasconn;
	return NULL;
}

/* The notifier that makes RasDial return at once; the dial is followed by polling its status. */
static VOID WINAPI onDial(UINT message, RASCONNSTATE state, DWORD error) {
}

NATIVE(jobjectArray, getConnectionsListNative)(JNIEnv *env, jobject self) {
	RASENTRYNAME entries[MAX_CONNECTIONS];
	DWORD cb = sizeof(entries), count, error;
	entries[0].dwSize = sizeof(RASENTRYNAME);
	if ((error = RasEnumEntries(NULL, NULL, entries, &cb, &count)) != 0) {
		throwRas(env, error);
		return NULL;
	}
	return toArray(env, entries[0].szEntryName, sizeof(RASENTRYNAME), count);
}

NATIVE(jobjectArray, getActiveConnectionsListNative)(JNIEnv *env, jobject self) {
	RASCONN conns[MAX_CONNECTIONS];
	DWORD count;
	if (!enumConnections(env, conns, &count))
		return NULL;
	return toArray(env, conns[0].szEntryName, sizeof(RASCONN), count);
}

/* Dials the entry and waits until it is connected; an interrupt of the calling thread hangs it up. */
NATIVE(void, connectNative)(JNIEnv *env, jobject self, jbyteArray bytes) {
	jmethodID isInterrupt = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "isInterrupt", "()Z");
	RASDIALPARAMS params;
	RASCONNSTATUS status;
	HRASCONN conn = NULL;
	DWORD error;
	memset(&params, 0, sizeof(params));
	params.dwSize = sizeof(params);
	if (!getName(env, bytes, params.szEntryName))
		return;
	error = RasDial(NULL, NULL, &params, 0, (LPVOID) onDial, &conn);
	while (error == 0) {
		if ((*env)->CallBooleanMethod(env, self, isInterrupt)) {
			RasHangUp(conn);
			throwDialup(env, "Dialing is interrupted");
			return;
		}
		status.dwSize = sizeof(status);
		if ((error = RasGetConnectStatus(conn, &status)) == 0 && (error = status.dwError) == 0
				&& status.rasconnstate == RASCS_Connected)
			return;
		Sleep(POLL_MILLISECONDS);
	}
	if (conn != NULL)
		RasHangUp(conn);
	throwRas(env, error);
}

NATIVE(void, disconnectNative)(JNIEnv *env, jobject self, jbyteArray bytes) {
	HRASCONN conn = findConnection(env, bytes);
	DWORD error;
	if (conn != NULL) {
		if ((error = RasHangUp(conn)) != 0)
			throwRas(env, error);
	} else if (!(*env)->ExceptionCheck(env))
		throwDialup(env, "Connection is not found");
}

NATIVE(void, disconnectAllNative)(JNIEnv *env, jobject self) {
	RASCONN conns[MAX_CONNECTIONS];
	DWORD count, i, error;
	if (!enumConnections(env, conns, &count))
		return;
	for (i = 0; i < count; i++)
		if ((error = RasHangUp(conns[i].hrasconn)) != 0) {
			throwRas(env, error);
			return;
		}
}

NATIVE(jint, getConnectionStateNative)(JNIEnv *env, jobject self, jbyteArray bytes) {
	HRASCONN conn = findConnection(env, bytes);
	RASCONNSTATUS status;
	status.dwSize = sizeof(status);
	if (conn == NULL || RasGetConnectStatus(conn, &status) != 0 || status.rasconnstate == RASCS_Disconnected)
		return STATE_DISCONNECT;
	return status.rasconnstate == RASCS_Connected ? STATE_CONNECT : STATE_CONNECTING;
}
