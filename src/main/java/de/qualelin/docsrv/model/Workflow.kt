package de.qualelin.docsrv.model

/** A workflow: its actions are signed in order, one signature per role. */
data class Workflow(
    var _id: String? = null,
    var name: String? = null,
    var actions: List<WorkflowAction>? = null
)

/** One signing step. allowAnonymous opens the role to signers without login. */
data class WorkflowAction(
    var role: String? = null,
    var roleTranslations: Map<String, String>? = null,
    var inputs: List<WorkflowInput>? = null,
    var allowAnonymous: Boolean? = null
)

data class WorkflowInput(
    var name: String? = null,
    var description: String? = null,
    var nameTranslations: Map<String, String>? = null,
    var descriptionTranslations: Map<String, String>? = null,
    var kind: WorkflowInputKind? = null,
    var options: WorkflowInputOptions? = null
)

enum class WorkflowInputKind { TextInput, SketchField, Sign, SelectFromList, ReceiptMail, Checkbox, FileInput, IntegerInput, Hyperlink }

data class WorkflowInputResult(
    var name: String? = null,
    var value: String? = null,
    var fileId: String? = null
)

data class SignInputOptions(var backgroundImage: String? = null)

class TextInputOptions

private val placedKinds = setOf(WorkflowInputKind.Sign, WorkflowInputKind.SketchField, WorkflowInputKind.TextInput)

/** True when the action has an input that is placed on the page: a signature, a sketch or a text. */
fun WorkflowAction?.requiresSignPlacement(): Boolean = placementInputsForCanvas(this).isNotEmpty()

/** The action's inputs that are placed on the page, in order. */
fun placementInputsForCanvas(action: WorkflowAction?): List<WorkflowInput> =
    action?.inputs.orEmpty().filter { it.kind in placedKinds }

/**
 * The placed inputs that have something to place: a pad input whose index (in action.inputs) is in
 * padInputIndices, or a text input whose result at the same index is not blank.
 */
fun placementInputsForCanvas(
    action: WorkflowAction?,
    formResults: List<WorkflowInputResult>,
    padInputIndices: Set<Int>
): List<WorkflowInput> = action?.inputs.orEmpty().filterIndexed { idx, input ->
    when (input.kind) {
        WorkflowInputKind.Sign, WorkflowInputKind.SketchField -> idx in padInputIndices
        WorkflowInputKind.TextInput -> !formResults.getOrNull(idx)?.value.isNullOrBlank()
        else -> false
    }
}
