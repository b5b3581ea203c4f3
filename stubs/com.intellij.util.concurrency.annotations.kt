// Stand-in for IntelliJ Platform's threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
