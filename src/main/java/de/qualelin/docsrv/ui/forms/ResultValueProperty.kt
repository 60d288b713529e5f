/*
 * Exposes WorkflowInputResult.value as a mutable property reference object, so code expecting a
 * KMutableProperty1 can read and write it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult

import kotlin.jvm.internal.MutablePropertyReference1Impl

object ResultValueProperty : MutablePropertyReference1Impl(
    WorkflowInputResult::class.java, "value", "getValue()Ljava/lang/String;", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as WorkflowInputResult).value
    }

    /**
     * A receiver of another type or a non-String value throws ClassCastException; null is
     * accepted.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as WorkflowInputResult).value = value as String?
    }
}
