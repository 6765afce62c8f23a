/*
 * Callback that EoeCrashHandler invokes for each crash before the previous default handler.
 */
package com.calnera.api.stat;

public interface IUncaughtExceptionHandler {

	public void doUncaughtException(Thread t, Throwable ex);

}
