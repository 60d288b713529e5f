/*
 * Exposes WorkflowInputResult's value property as a named object by delegating every property
 * operation.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kotlin.reflect.KMutableProperty1

object WorkflowInputResultValue : KMutableProperty1<WorkflowInputResult, String?> by WorkflowInputResult::value
