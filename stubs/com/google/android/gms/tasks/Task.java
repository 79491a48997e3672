/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks, not rebuilt): the result
 * of a sign-in call of the stand-in Google sign-in, already complete when it is handed out.
 * The app calls getResult(ApiException.class).
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	/** A finished task: its result, or the exception it failed with (then result is null). */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/** The result; throws the task's exception when it is of the given type. */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exception != null) {
			if (exceptionType.isInstance(exception)) {
				throw exceptionType.cast(exception);
			}
			throw new IllegalStateException(exception);
		}
		return result;
	}
}
