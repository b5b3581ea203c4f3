package com.intellij.station.frontend.split

/**
 * IDEs by the product code that a Toolbox link names in its `#p=` parameter.
 */
enum class IntelliJPlatformProduct(val productCode: String, val ideName: String) {
  IDEA("IU", "IntelliJ IDEA Ultimate"),
  IDEA_COMMUNITY("IC", "IntelliJ IDEA Community Edition"),
  PYCHARM("PY", "PyCharm"),
  PYCHARM_COMMUNITY("PC", "PyCharm Community Edition"),
  WEBSTORM("WS", "WebStorm"),
  PHPSTORM("PS", "PhpStorm"),
  GOLAND("GO", "GoLand"),
  CLION("CL", "CLion"),
  RIDER("RD", "Rider"),
  RUBYMINE("RM", "RubyMine"),
  RUSTROVER("RR", "RustRover");

  companion object {
    fun fromProductCode(code: String?): IntelliJPlatformProduct? = entries.find { it.productCode == code }
  }
}
