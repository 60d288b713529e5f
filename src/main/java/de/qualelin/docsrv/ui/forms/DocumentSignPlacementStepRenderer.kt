/*
 * Builds the localized instruction block for one placement step and re-renders it when the total
 * step count KVar changes. The input at the given index supplies the field name and kind. The kind
 * picks the title and description, with signature wording as the default. The index compared with
 * the total picks a next-field or finish prompt and a one-based progress label.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.getSessionLanguage
import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.render

class DocumentSignPlacementStepRenderer(
    private val placementStepCount: KVar<Int>,
    private var selectedPlacementInputs: List<WorkflowInput>
) : (ElementCreator<*>, Int) -> Unit {
    override operator fun invoke(r: ElementCreator<*>, currentIdx: Int) {
        r.render(placementStepCount) { totalSteps ->
            val input = selectedPlacementInputs.getOrNull(currentIdx)
            // A missing or blank localized name falls back to the generic unnamed-field label, so
            // the title does not show an empty field name.
            val fieldName = input?.nameTranslations.getForLocale(browser.getSessionLanguage(), input?.name)
                ?.takeIf { it.isNotBlank() }
                ?: i18n("ui.forms.documentForms.stepHints.unnamedField", "Workflowfeld")
            val title = when (input?.kind) {
                WorkflowInputKind.TextInput ->
                    i18n("ui.forms.documentForms.stepHints.placeTextTitle", "Textfeld „{field}“ platzieren")
                WorkflowInputKind.SketchField ->
                    i18n("ui.forms.documentForms.stepHints.placeSketchTitle", "Skizze „{field}“ platzieren")
                else ->
                    i18n("ui.forms.documentForms.stepHints.placeSignatureTitle", "Unterschrift „{field}“ platzieren")
            }.replace("{field}", fieldName)
            val description = when (input?.kind) {
                WorkflowInputKind.TextInput ->
                    i18n("ui.forms.documentForms.stepHints.placeText", "Textfeld verschieben, Größe bei Bedarf am Rahmen anpassen.")
                WorkflowInputKind.SketchField ->
                    i18n("ui.forms.documentForms.stepHints.placeSketch", "Skizze verschieben, Größe bei Bedarf am Rahmen anpassen.")
                else ->
                    i18n("ui.forms.documentForms.stepHints.placeSignature", "Unterschrift verschieben, Größe bei Bedarf am Rahmen anpassen.")
            }
            // Every step except the last gets the next prompt; with 3 steps, indices 0 and 1 get
            // it, and index 2 gets the finish prompt and reads "3 of 3". With 0 steps the check 0
            // < -1 is false, so the finish prompt is shown.
            documentStepHint(
                title = title,
                description = description,
                action = if (currentIdx < totalSteps - 1) {
                    i18n("ui.forms.documentForms.stepHints.placeNext", "Mit „Weiter“ zum nächsten Feld.")
                } else {
                    i18n("ui.forms.documentForms.stepHints.placeFinish", "Letztes Feld: Mit „Übernehmen“ signieren.")
                },
                progress = i18n("ui.forms.documentForms.stepHints.placementProgress", "Platzierung {current} von {total}")
                    .replace("{current}", (currentIdx + 1).toString())
                    .replace("{total}", totalSteps.toString())
            )
        }
    }

}
