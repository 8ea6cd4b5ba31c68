/*
 * Stand-in for the Expo modules API (expo-modules-core), with only what TelvanorSecurityModule
 * calls: a definition keeps the module's name and its functions, which a host calls by name.
 */
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
    fun call(function: String, args: List<Any?>): Any? =
        requireNotNull(functions[function]) { "$name has no function $function" }(args)
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    var name = ""
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1) }
    }

    fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }
