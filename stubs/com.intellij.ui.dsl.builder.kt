// Stand-in for IntelliJ Platform's Kotlin UI DSL: rows of Swing boxes.
package com.intellij.ui.dsl.builder

import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.*
import javax.swing.border.Border

enum class AlignY(val value: Float) { TOP(0f), CENTER(0.5f), BOTTOM(1f) }

class DialogPanel : JPanel() {
  private var minimum = Dimension()
  private var maximumWidth = Int.MAX_VALUE
  private var width = 0

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun withBorder(border: Border) = apply { this.border = border }
  fun withPreferredWidth(width: Int) = apply { this.width = width }
  fun withMinimumWidth(width: Int) = apply { minimum.width = width }
  fun withMaximumWidth(width: Int) = apply { maximumWidth = width }
  fun withMinimumHeight(height: Int) = apply { minimum.height = height }

  override fun getPreferredSize(): Dimension = super.getPreferredSize().let {
    Dimension((if (width > 0) width else it.width).coerceIn(minimum.width, maximumWidth), maxOf(it.height, minimum.height))
  }
}

class Cell<T : JComponent>(val component: T) {
  fun align(align: AlignY) = apply { component.alignmentY = align.value }
  /**
   * This stub replaces the component's own border with the gaps, while the UI DSL adds the gaps
   * around the cell and leaves the border alone.
   */
  fun customize(gaps: UnscaledGaps) = apply { component.border = BorderFactory.createEmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right) }
}

class Placeholder(private val holder: JPanel) {
  var component: JComponent? = null
    set(value) {
      field = value
      holder.removeAll()
      value?.let { holder.add(it) }
      holder.revalidate()
    }
}

class Row(val component: JPanel) {
  fun <T : JComponent> cell(component: T) = Cell(component).also { this.component.add(component) }
  fun icon(icon: Icon) = cell(JLabel(icon))
  fun text(text: String) = cell(JEditorPane("text/html", text).apply { isEditable = false; isOpaque = false })
  fun placeholder() = Placeholder(cell(JPanel(BorderLayout())).component)
  fun panel(init: Panel.() -> Unit) = cell(com.intellij.ui.dsl.builder.panel(init))
}

class Panel(private val panel: DialogPanel) {
  fun row(init: Row.() -> Unit) {
    val row = JPanel().apply { layout = BoxLayout(this, BoxLayout.X_AXIS); alignmentX = 0f }
    panel.add(Row(row).apply(init).component)
  }
}

fun panel(init: Panel.() -> Unit) = DialogPanel().also { Panel(it).init() }
