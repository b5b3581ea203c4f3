/*
 * Formats localized texts from a resource bundle and declares the package's logger and its
 * telemetry scope.
 */
package com.intellij.station.frontend.split

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.Scope
import java.text.MessageFormat
import java.util.ResourceBundle

object StationFrontendSplitBundle {
  private val bundle = ResourceBundle.getBundle("messages.StationFrontendSplitBundle")

  /**
   * Params fill MessageFormat placeholders such as {0}; a key missing from the bundle makes
   * getString throw MissingResourceException.
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

internal val logger = Logger.getInstance("#com.intellij.station.frontend.split")

internal val STATION_FLOW = Scope("station.flow")
