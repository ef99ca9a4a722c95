package com.lorrito.xiaoyadroid.listeners

/**
 * Every callback takes the exception that the screen met.
 */
interface OnReLoginListener {
    fun onReLogin(exception: Exception)

    fun onNetworkError(exception: Exception)

    fun onTooFrequent(exception: Exception)
}
