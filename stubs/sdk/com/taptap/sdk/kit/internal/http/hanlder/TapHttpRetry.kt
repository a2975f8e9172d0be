// Stand-in for the base SDK's retry policy.
package com.taptap.sdk.kit.internal.http.hanlder

abstract class TapHttpRetry<T> {

    internal abstract suspend fun call(attempt: suspend () -> Result<T>): Result<T>

    /** One attempt, no retry. */
    class NoneRetry<T> : TapHttpRetry<T>() {
        override suspend fun call(attempt: suspend () -> Result<T>): Result<T> = attempt()
    }
}
