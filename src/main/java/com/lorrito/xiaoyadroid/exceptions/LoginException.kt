/*
 * Declares an Exception carrying a message and an optional wrapped cause, null unless given.
 */
package com.lorrito.xiaoyadroid.exceptions

class LoginException(message: String, cause: Throwable? = null) : Exception(message, cause)
