/*
 * Runs blocking network work on the IO dispatcher: resolving a domain to an IP address and probing
 * whether a URL answers.
 */
package com.lorrito.xiaoyadroid.helpers

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

object NetworkCheckHelper {
    suspend fun getIpByDomain(domain: String): String = withContext(Dispatchers.IO) {
        InetAddress.getByName(domain).hostAddress
    }

    suspend fun tryConnect(url: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            Jsoup.connect(url).timeout(1000).get()

            true
        } catch (e: Throwable) {
            false
        }
    }
}
