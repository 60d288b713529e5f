package de.qualelin.docsrv.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kweb.ButtonElement
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.ValueElement
import kweb.button
import kweb.div
import kweb.input
import kweb.label
import kweb.new
import kweb.option
import kweb.plugins.fomanticUI.fomantic
import kweb.select
import kweb.state.KVar
import kweb.textArea
import kweb.util.json
import kotlin.math.abs
import kotlin.random.Random

/** A labelled input bound to [inputVar]. */
open class BasicFormInput(
    val inputElement: ValueElement,
    internal val label: String?,
    internal val required: Boolean,
    internal val inputVar: KVar<String>,
)

/** A file chosen in the browser: its name and its content as a data URL. */
class FileUpload(val fileName: String, val base64Content: String)

class FileFormInput(inputElement: InputElement, label: String?, required: Boolean, inputVar: KVar<String>) :
    BasicFormInput(inputElement, label, required, inputVar) {

    fun onFileSelect(handler: () -> Unit) {
        inputElement.on.change { handler() }
    }

    /** Reads the chosen file in the browser and hands it to [handler]; nothing happens without a file. */
    fun retrieveFile(handler: (FileUpload) -> Unit) {
        val browser = inputElement.browser
        val callbackId = abs(Random.nextInt())
        browser.callJsFunctionWithCallback("""
            const file = document.getElementById({}).files[0];
            const callbackId = {};
            if (!file) return;
            const reader = new FileReader();
            reader.onload = function() { callbackWs(callbackId, {fileName: file.name, base64Content: reader.result}); };
            reader.readAsDataURL(file);
        """.trimIndent(), callbackId, { data ->
            // The first answer is the function's own return value (null); the file comes with the second.
            if (data is JsonObject) {
                browser.removeCallback(callbackId)
                handler(FileUpload(data.getValue("fileName").jsonPrimitive.content, data.getValue("base64Content").jsonPrimitive.content))
            }
        }, inputElement.id.json, callbackId.json)
    }
}

private fun attributes(vararg pairs: Pair<String, String?>): Map<String, JsonPrimitive> =
    pairs.mapNotNull { (k, v) -> v?.let { k to JsonPrimitive(it) } }.toMap()

private fun ElementCreator<*>.labelIfAny(label: String?) {
    label?.let { label().text(it) }
}

/** Keeps [element]'s value and [inputVar] equal; the browser's own edits are not written back to it. */
private fun ElementCreator<*>.bind(element: ValueElement, inputVar: KVar<String>) {
    var fromBrowser = inputVar.value
    if (fromBrowser.isNotEmpty()) element.setValue(fromBrowser)
    element.on(retrieveJs = element.valueJsExpression).input { event ->
        fromBrowser = event.retrieved.jsonPrimitive.content
        inputVar.value = fromBrowser
    }
    val handle = inputVar.addListener { _, value -> if (value != fromBrowser) element.setValue(value) }
    onCleanup(true) { inputVar.removeListener(handle) }
}

fun ElementCreator<*>.formInput(
    label: String?,
    placeholder: String,
    required: Boolean,
    inputVar: KVar<String>,
    type: InputType = InputType.text,
    id: String? = null,
): BasicFormInput {
    labelIfAny(label)
    val element = input(attributes("id" to id, "placeholder" to placeholder.ifEmpty { null }), type, required = required.takeIf { it })
    bind(element, inputVar)
    return BasicFormInput(element, label, required, inputVar)
}

fun ElementCreator<*>.textAreaInput(label: String?, placeholder: String, required: Boolean, inputVar: KVar<String>, rows: Int): BasicFormInput {
    labelIfAny(label)
    val element = textArea(attributes("placeholder" to placeholder.ifEmpty { null }), rows = rows, required = required.takeIf { it })
    bind(element, inputVar)
    return BasicFormInput(element, label, required, inputVar)
}

fun ElementCreator<*>.fileInput(label: String?, placeholder: String, required: Boolean, inputVar: KVar<String>, accept: String? = null): FileFormInput {
    labelIfAny(label)
    val element = input(attributes("accept" to accept, "placeholder" to placeholder.ifEmpty { null }), InputType.file, required = required.takeIf { it })
    bind(element, inputVar)
    return FileFormInput(element, label, required, inputVar)
}

/** A Fomantic checkbox whose state goes to [checked]. */
fun ElementCreator<*>.checkBoxInput(label: String, checked: KVar<Boolean>) {
    div(fomantic.ui.checkbox).new {
        val box = input(type = InputType.checkbox)
        this.label().apply { setFor(box.id) }.text(label)
        box.checked(checked.value).addListener { _, isChecked -> checked.value = isChecked }
    }
}

/** Result of [dropdown]: reports the key the user picks. */
class Dropdown {
    internal val handlers = mutableListOf<(String?) -> Unit>()

    fun onSelect(handler: (String?) -> Unit) {
        handlers += handler
    }
}

/** A select (Fomantic styled) of [options] (key to label); [selected] holds the chosen key both ways. */
fun ElementCreator<*>.dropdown(options: Map<String?, String>, selected: KVar<String?>): Dropdown {
    val dropdown = Dropdown()
    val select = select(fomantic.ui.dropdown).apply {
        new {
            options.forEach { (key, text) ->
                option(attributes("value" to (key ?: ""))).apply { if (key == selected.value) setAttributeRaw("selected", true) }.text(text)
            }
        }
    }
    // A select shows its first option when none is selected; with no matching key it shows none instead.
    if (selected.value !in options.keys) browser.callJsFunction("document.getElementById({}).selectedIndex = -1;", select.id.json)
    select.on(retrieveJs = select.valueJsExpression).change { event ->
        val value = event.retrieved.jsonPrimitive.content
        val key = options.keys.firstOrNull { (it ?: "") == value }
        selected.value = key
        dropdown.handlers.forEach { it(key) }
    }
    val handle = selected.addListener { _, key -> select.setValue(key ?: "") }
    onCleanup(true) { selected.removeListener(handle) }
    return dropdown
}

private fun ElementCreator<*>.loaderButton(label: String): ButtonElement =
    button(fomantic.ui.primary.button).apply {
        text(label)
        browser.callJsFunction(
            "document.getElementById({}).addEventListener('click', function() { this.classList.add('loading'); });",
            id.json,
        )
    }

/** Ends the loader; the button may be gone already when its click re-rendered the page. */
private fun ButtonElement.stopLoading() {
    browser.callJsFunction("const button = document.getElementById({}); if (button) button.classList.remove('loading');", id.json)
}

/** A button that shows a loader while [onClick] runs. */
fun ElementCreator<*>.buttonWithLoader(label: String, onClick: () -> Unit) {
    val button = loaderButton(label)
    button.on.click {
        try {
            onClick()
        } finally {
            button.stopLoading()
        }
    }
}

/** A button that shows a loader until [onClick] calls its onComplete. */
fun ElementCreator<*>.buttonWithAsyncLoader(label: String, onClick: (onComplete: () -> Unit) -> Unit) {
    val button = loaderButton(label)
    button.on.click { onClick { button.stopLoading() } }
}
