/*
 * Declares an empty singleton object with no state or methods.
 */
package com.lorrito.xiaoyadroid.stores

object UserStore
