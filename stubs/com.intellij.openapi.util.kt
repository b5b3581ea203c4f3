// Stand-in for IntelliJ Platform's Disposable and Disposer: a tree of disposables.
package com.intellij.openapi.util

fun interface Disposable {
  fun dispose()
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  }

  fun dispose(disposable: Disposable) {
    // A disposed child stays in its parent's list here, unlike IntelliJ Platform's Disposer.
    synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}
