/*
 * Renders the body of a three-step document-add wizard, choosing its content from the
 * DocumentAddState it is called with: first picking a PDF or template, then placing the QR code on
 * the PDF, then reviewing and saving. The class is itself a function of a creator and a step, so
 * it can serve as the block of a renderer keyed on the wizard state. Each step hands the shared
 * KVars (document, state, errorMsg, customDocumentName) and fileObj to helper functions, so the
 * steps pass data to each other through this shared state rather than through return values. Only
 * the save step receives onSaveClick, via documentSaveAction.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.extractFormFieldsFromPdf
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.QrCodeMode
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.determineMatchingTags
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.buttonWithLoader
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.fileInput
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.label
import de.qualelin.docsrv.logger
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * Holds the references that every step reads; it owns none of the KVars, so changes made here are
 * visible to whoever created them.
 */
class DocumentAddFormContent(
    private val templates: List<PdfTemplate>,
    private val errorMsg: KVar<String?>,
    private val document: KVar<Document>,
    private val fileObj: FileData,
    private val customDocumentName: KVar<String>,
    private val documentAddForm: ElementCreator<*>,
    private val state: KVar<DocumentAddState>,
    private val templateDropdownOptions: Map<String?, String>,
    private val selectedTemplateId: KVar<String?>,
    private val onSaveClick: (FileData, Document) -> Unit
) : (ElementCreator<Element>, DocumentAddState) -> Unit {
    /**
     * Runs inside creator.apply, so each DSL call such as div, render or dropdown attaches to the
     * element being built for this step.
     */
    override fun invoke(creator: ElementCreator<Element>, step: DocumentAddState) {
        creator.apply {
            when (step) {
                DocumentAddState.UPLOAD -> {
                    documentStepHint(
                        title = i18n("ui.forms.documentForms.stepHints.uploadTitle", "Dokument auswählen"),
                        description = if (templates.isNotEmpty()) {
                            i18n(
                                "ui.forms.documentForms.stepHints.uploadWithTemplate",
                                "Wählen Sie eine PDF-Datei oder eine Vorlage aus."
                            )
                        } else {
                            i18n("ui.forms.documentForms.stepHints.uploadFile", "Wählen Sie eine PDF-Datei aus.")
                        }
                    )
                    // Re-renders the error area whenever errorMsg changes, so errors set by the
                    // upload or template handlers appear without rebuilding the step.
                    render(errorMsg, block = documentAddErrorRenderer())

                    // With at least one template, the template grid replaces the plain file input
                    // entirely; otherwise only a direct PDF upload is offered.
                    if (templates.isNotEmpty()) {
                        div(fomantic.ui.stackable.two.column.grid).new {
                            templateSelection(errorMsg, fileObj, customDocumentName, document, documentAddForm, state, templateDropdownOptions, selectedTemplateId, templates)
                        }
                    } else {

                        // The MIME type passed here limits the picker to PDF files, and
                        // uploadHandler reads the chosen file from this field.
                        val formField = fileInput(
                            i18n("ui.forms.documentForms.documentAddForm.file", "Datei"),
                            "",
                            false,
                            KVar(""),
                            "application/pdf"
                        )

                        buttonWithAsyncLoader(
                            i18n("ui.forms.documentForms.documentAddForm.upload", "Hochladen"),
                            onClick = uploadHandler(formField, errorMsg, fileObj, customDocumentName, document, documentAddForm, state)
                        )
                    }
                }

                DocumentAddState.INSERT_DOCTAG -> {
                    // Any failure, including a null base64Content tripping the !!, is treated as
                    // having no form fields, so the hint falls back to the QR-only texts.
                    val hasFormFields = runCatching { extractFormFieldsFromPdf(fileObj.base64Content!!).isNotEmpty() }.getOrDefault(false)
                    documentStepHint(
                        title = if (hasFormFields) {
                            i18n(
                                "ui.forms.documentForms.stepHints.prepareTitle",
                                "PDF ausfüllen und QR-Code platzieren"
                            )
                        } else {
                            i18n("ui.forms.documentForms.stepHints.prepareQrTitle", "QR-Code platzieren")
                        },
                        description = if (hasFormFields) {
                            i18n(
                                "ui.forms.documentForms.stepHints.prepareText",
                                "Formularfelder ausfüllen und den QR-Code an einer freien Stelle platzieren."
                            )
                        } else {
                            i18n(
                                "ui.forms.documentForms.stepHints.prepareQrText",
                                "QR-Code an eine freie Stelle ziehen und bei Bedarf die Größe anpassen."
                            )
                        },
                        action = if (hasFormFields) {
                            // Both branches use the same default text but separate keys, so
                            // translations can still differ between the two cases.
                            i18n("ui.forms.documentForms.stepHints.prepareAction", "Mit „Übernehmen“ weiter.")
                        } else {
                            i18n("ui.forms.documentForms.stepHints.prepareQrAction", "Mit „Übernehmen“ weiter.")
                        }
                    )
                    // With no security config, the mode falls back to INTERACTIVE.
                    val qrCodeMode = db().currentConfig.security?.qrCodeMode ?: QrCodeMode.INTERACTIVE
                    // Only INTERACTIVE mode starts on the INTERACTIVE target; every other mode,
                    // CHOOSE_ON_UPLOAD included, starts on DIRECT_PDF until the chooser changes
                    // it.
                    val qrCodeTarget = KVar(
                        if (qrCodeMode == QrCodeMode.INTERACTIVE) QrCodeTarget.INTERACTIVE else QrCodeTarget.DIRECT_PDF
                    )

                    // The chooser writes into qrCodeTarget, which triggers the render below.
                    if (qrCodeMode == QrCodeMode.CHOOSE_ON_UPLOAD) {
                        div(fomantic.ui.field).new {
                            qrCodeTargetChooser(qrCodeTarget)
                        }
                    }

                    // Nothing in this step changes this value, so the size is always 4.29; the
                    // 4.29f fallback only applies if the string fails to parse.
                    val sizeSelection = KVar("4.29")

                    // Redraws the doctag element each time qrCodeTarget changes, passing the new
                    // target as it; drawDoctagHandler then updates document and state.
                    render(qrCodeTarget) {
                        drawDoctagElement(
                            fileObj,
                            sizeSelection.value.toFloatOrNull() ?: 4.29f,
                            it,
                            drawDoctagHandler(document, state)
                        )
                    }
                }

                // documentStepHint draws the hint first, and .also then builds the rest of the
                // save form below it.
                DocumentAddState.SAVE -> documentStepHint(
                    title = i18n(
                        "ui.forms.documentForms.stepHints.saveTitle",
                        "Dokumentangaben prüfen und speichern"
                    ),
                    description = i18n(
                        "ui.forms.documentForms.stepHints.saveText",
                        "Dokumentname, Workflow und Tags prüfen."
                    ),
                    action = i18n(
                        "ui.forms.documentForms.stepHints.saveAction",
                        "Mit „Speichern“ abschließen."
                    )
                ).also {
                    div(fomantic.ui.icon.message).new {
                        documentSaveMessage(document)
                    }

                    div(fomantic.ui.field).new {
                        customNameField(customDocumentName)
                    }

                    div(fomantic.ui.field).new {
                        label().i18nText("ui.forms.documentForms.documentAddForm.selectWorkflowLabel", "Workflow wählen")
                        // The configured default workflow is applied to the document before any
                        // user choice, and the dropdown is preselected with the same id, so the
                        // two start out matching.
                        val defaultWorkflowId = db().currentConfig.workflow?.defaultWorkflowId
                        if (defaultWorkflowId != null) {
                            val selectedWorkflow = db().workflows.findOneById(defaultWorkflowId)
                            document.value.workflow = selectedWorkflow
                        }
                        // Maps workflow id to display name, using an empty label for unnamed
                        // workflows; if ids repeat, toMap keeps the last entry.
                        val workflowsOptions = db().workflows.find().map {
                            it._id to (it.name ?: "")
                        }.toMap()
                        val workflowDropDown = dropdown(workflowsOptions, KVar(defaultWorkflowId))

                        // A null selection is ignored, so the document keeps whichever workflow it
                        // last had.
                        workflowDropDown.onSelect {
                            if (it != null) {
                                val selectedWorkflow = db().workflows.findOneById(it)
                                document.value.workflow = selectedWorkflow
                                logger.info("Workflow ${document.value.workflow?.name} selected")
                            }
                        }
                    }

                    // Tags are suggested once from the document's full text when this step is
                    // built; later edits only change the tags KVar.
                    val text = document.value.fullText
                    val tags = KVar(
                        determineMatchingTags(text, db().tags.find().toList())
                    )
                    div(fomantic.ui.field).new {
                        documentTagsField(tags)
                    }

                    // The save action gets the edited tags KVar and this creator, so it reads the
                    // user's final tag list at click time.
                    buttonWithLoader(
                        i18n("ui.forms.documentForms.documentAddForm.saveButton", "Speichern"),
                        onClick = documentSaveAction(document, creator, tags, fileObj, customDocumentName, onSaveClick)
                    )
                }
            }
        }
    }
}
