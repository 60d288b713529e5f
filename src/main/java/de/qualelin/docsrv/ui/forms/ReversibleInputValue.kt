/*
 * Lets a KVar of WorkflowInputResult expose one nullable property as a non-null value. Reading
 * yields the property, or default when it is null. Writing builds a new result by calling the data
 * class's copy function through reflection, changing only that property.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult

import kweb.state.ReversibleFunction

import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

/**
 * Bidirektionale Abbildung eines WorkflowInputResult-Felds.
 * Vorwärts wird der Feldwert geliefert, bei null der Standardwert.
 * Rückwärts wird per Reflection die copy()-Funktion der data class
 * mit dem geänderten Feld aufgerufen.
 */
class ReversibleInputValue<O : Any>(
    private val property: KProperty1<WorkflowInputResult, O?>,
    private val default: O,
    label: String
) : ReversibleFunction<WorkflowInputResult, O>(label) {
    private val kClass = WorkflowInputResult::class
    private val copyFunc = kClass.memberFunctions.firstOrNull { it.name == "copy" }
        ?: throw IllegalStateException("Can't find `copy` function in class ${kClass.simpleName}, are you sure it's a data object?")
    private val instanceParam = copyFunc.instanceParameter ?: throw IllegalStateException("Unable to obtain instanceParam")
    /**
     * Parameters are matched by name, so a property without a copy parameter of the same name
     * makes construction throw IllegalStateException.
     */
    private val fieldParam = copyFunc.parameters.firstOrNull { it.name == property.name }
        ?: throw IllegalStateException("Unable to identify parameter for ${property.name} in ${kClass.simpleName}.copy() function")

    override fun invoke(from: WorkflowInputResult): O {
        // With default "" and a null value field, invoke returns "".
        return property.get(from) ?: default
    }

    override fun reverse(original: WorkflowInputResult, change: O): WorkflowInputResult {
        // Parameters left out of the map take copy's default values, which are the original's
        // current values.
        return copyFunc.callBy(
            mapOf(
                instanceParam to original,
                fieldParam to change
            )
        ) as WorkflowInputResult
    }
}
