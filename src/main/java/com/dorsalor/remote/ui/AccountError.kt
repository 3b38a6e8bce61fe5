/*
 * Carries the account service's HTTP status and reason, but the message shows only the status.
 */
package com.dorsalor.remote.ui

internal class AccountError(val status: Int, val reason: String) :
    Exception("账号服务返回 HTTP $status")
