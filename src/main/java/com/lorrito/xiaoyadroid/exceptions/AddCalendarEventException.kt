/*
 * Declares an Exception subclass whose only payload is a required message string.
 */
package com.lorrito.xiaoyadroid.exceptions

class AddCalendarEventException(message: String) : Exception(message)
