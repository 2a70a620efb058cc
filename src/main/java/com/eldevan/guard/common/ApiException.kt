package com.eldevan.guard.common

/** The server answered with a status outside 2xx; [code] is that status. */
class ApiException(val code: Int, body: String = "") : Exception("HTTP $code $body".trim())
