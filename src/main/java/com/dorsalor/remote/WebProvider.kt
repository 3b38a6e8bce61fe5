/*
 * The web-based remote-desktop providers that ProviderActivity opens, each with its display title.
 */
package com.dorsalor.remote

enum class WebProvider(val title: String) { OSMIUM("Osmium"), CROSSDESK("CrossDesk") }
