/*
 * Three update states: none, an environment error and an SD card error.
 */
package com.calnera.api.update;

public enum UpdateState {
	NONE, EnviromentError, SdcardError
}
