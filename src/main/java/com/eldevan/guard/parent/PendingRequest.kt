/*
 * Holds a request's id, kind, task id, minutes and reason as immutable values.
 */
package com.eldevan.guard.parent

data class PendingRequest(
    val id: Long,
    val kind: String,
    val taskId: String,
    val minutes: Int,
    val reason: String,
)
