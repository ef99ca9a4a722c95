/*
 * Declares an Exception subclass that forwards one required message to its superclass.
 */
package com.lorrito.xiaoyadroid.exceptions

class TooFrequentException(message: String) : Exception(message)
