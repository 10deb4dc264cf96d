/*
 * Stand-in for Google Play services Tasks, only as far as this app's callers and
 * kotlinx-coroutines-play-services' `await` use it. The stand-in services finish their work before
 * they hand a task back, so every task here is already complete, with a result or an exception.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isCanceled: Boolean get() = false

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeExecutionException(exception)

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }

    internal companion object {
        fun <T> done(value: T): Task<T> = Task(value, null)
        fun <T> failed(e: Exception): Task<T> = Task(null, e)
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/** Runs [work] now and wraps its outcome in a finished task. */
internal fun <T> taskOf(work: () -> T): Task<T> =
    try { Task.done(work()) } catch (e: Exception) { Task.failed(e) }
