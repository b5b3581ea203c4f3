/*
 * Holds a Toolbox link's parts; a URI is one when its scheme is toolbox, in any letter case.
 */
package com.intellij.station.frontend.split

import java.net.URI

data class ToolboxLink(val pluginId: String, val environmentId: String, val targetIde: String, val productCode: String?)

fun isToolboxLink(url: URI): Boolean = "toolbox".equals(url.scheme, ignoreCase = true)
