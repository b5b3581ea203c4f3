// Stand-in for JetBrains Client's frame hosted in a dialog.
package com.jetbrains.thinclient.lux.swing

interface LuxFrontendFrame
