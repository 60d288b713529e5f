/*
 * Adapts one nullable String property of WorkflowInputResult into a kweb ReversibleFunction, so a
 * String binding can read and write that single field. Reading returns the property or a default.
 * Writing builds a new instance through the data class copy() function, which is looked up by
 * reflection when the object is constructed.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.ReversibleFunction
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

// Maps a WorkflowInputResult to one of its properties and back through the data class copy() function
class PropertyReversibleFunction(private val property: KProperty1<WorkflowInputResult, String?>, private val default: String, name: String)
    : ReversibleFunction<WorkflowInputResult, String>(name) {

    private val kClass = WorkflowInputResult::class
    private val copyFunc : KFunction<*> = kClass.memberFunctions.firstOrNull { it.name == "copy" } ?: error("Can't find `copy` function in class ${kClass.simpleName}, are you sure it's a data object?")
    private val instanceParam : KParameter = copyFunc.instanceParameter ?: error("Unable to obtain instanceParam")
    /**
     * The copy() parameter is matched by the property's name. If the two names differ,
     * construction throws instead of failing later.
     */
    private val fieldParam : KParameter = copyFunc.parameters.firstOrNull { it.name == property.name} ?: error("Unable to identify parameter for ${property.name} in ${kClass.simpleName}.copy() function")

    override fun invoke(from: WorkflowInputResult): String {
        return property(from) ?: default
    }

    override fun reverse(original: WorkflowInputResult, change: String): WorkflowInputResult {
        // Only the instance and this one argument are passed, so callBy fills every other field
        // from copy's defaults, which keep the original's values.
        return copyFunc.callBy(mapOf(instanceParam to original, fieldParam to change)) as WorkflowInputResult
    }
}
