/*
 * Declares an Exception subclass built from a single required message, with no cause.
 */
package com.lorrito.xiaoyadroid.exceptions

class NeedLoginException(message: String) : Exception(message)
