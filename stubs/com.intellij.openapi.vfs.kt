// Stand-in for IntelliJ Platform's virtual file.
package com.intellij.openapi.vfs

class VirtualFile(val name: String)
