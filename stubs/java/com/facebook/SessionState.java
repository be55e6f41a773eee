package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states (a sign-in service, not rebuilt here).
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;
}
