// Stand-in for IntelliJ Platform's application: light services, the message bus and the EDT.
package com.intellij.openapi.application

import com.intellij.util.MessageBus
import kotlin.coroutines.*
import kotlinx.coroutines.*
import kotlinx.coroutines.swing.Swing

class Application {
  val messageBus = MessageBus()
  private val scope = CoroutineScope(SupervisorJob())
  private val services = HashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services.getOrPut(serviceClass) {
      serviceClass.constructors.single().run { if (parameterCount == 0) newInstance() else newInstance(scope) }
    } as T
  }
}

object ApplicationManager {
  private var application = Application()

  fun getApplication() = application

  fun setApplication(application: Application) {
    this.application = application
  }
}

object ApplicationBundle {
  fun message(key: String) = mapOf("command.exit" to "Exit").getValue(key)
}

val Dispatchers.EDT get() = Dispatchers.Swing

class ModalityState {
  companion object {
    fun any() = ModalityState()
  }
}

/**
 * This stub gives an empty context, whereas the platform's adds the modality state to the
 * coroutine context.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
