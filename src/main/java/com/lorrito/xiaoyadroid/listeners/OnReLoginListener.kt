package com.lorrito.xiaoyadroid.listeners

/**
 * Every callback takes a nullable exception, so implementations must handle null.
 */
interface OnReLoginListener {
    fun onReLogin(exception: Exception?)

    fun onNetworkError(exception: Exception?)

    fun onTooFrequent(exception: Exception?)
}
