/*
 * Declares an Exception subclass that passes its required message straight to Exception.
 */
package com.lorrito.xiaoyadroid.exceptions

class FormatException(message: String) : Exception(message)
