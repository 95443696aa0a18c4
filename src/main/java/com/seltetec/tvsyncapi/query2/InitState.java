/*
 * Four setup stages, running from not ready through service and session initialization to ready.
 */
package com.seltetec.tvsyncapi.query2;

public enum InitState {
	NOT_READY,
	INITIALIZING_SERVICE,
	INITIALIZING_SESSION,
	READY
}
