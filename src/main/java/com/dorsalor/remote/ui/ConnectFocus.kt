/*
 * Names the two connect-form fields that can hold focus: target and password.
 */
package com.dorsalor.remote.ui

internal enum class ConnectFocus { Target, Password }
