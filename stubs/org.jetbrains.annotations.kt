// Stand-in for JetBrains annotations.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE)
annotation class Nls
