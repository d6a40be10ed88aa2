// Stand-in for Play services' Task: the work is already done when the task is made, so each
// listener runs at once with the result or the failure.
package com.google.android.gms.tasks

class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        result.exceptionOrNull()?.let { listener(it as? Exception ?: RuntimeException(it)) }
    }
}
