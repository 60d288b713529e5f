package de.qualelin.docsrv

import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.ReversibleFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

/** The text for [id]: the code carries its German texts inline and no translation file exists, so this is [default]. */
fun i18n(target: ElementCreator<*>, id: String, default: String): String = default

@JvmName("i18nOf")
fun ElementCreator<*>.i18n(id: String, default: String): String = i18n(this, id, default)

/** Sets the element's text to the text for [id] and returns the element. */
fun <E : Element> E.i18nText(id: String, default: String): E = apply { text(default) }

/** The entry of [translations] for [language] if it has a text, else [fallback]. */
fun getForLocale(translations: Map<String, String>?, language: String, fallback: String?): String? =
    translations?.get(language)?.takeIf { it.isNotBlank() } ?: fallback

@JvmName("getForLocaleOf")
fun Map<String, String>?.getForLocale(language: String, fallback: String?): String? =
    getForLocale(this, language, fallback)

/**
 * A KVar of one property of this KVar's data-class value, [default] while the property is null.
 * Writing it replaces the value by a copy with the property changed.
 */
fun <O : Any, T> KVar<O>.propertyOrDefault(property: KProperty1<O, T?>, default: T): KVar<T> =
    map(object : ReversibleFunction<O, T>(property.name) {
        override fun invoke(from: O): T = property.get(from) ?: default

        @Suppress("UNCHECKED_CAST")
        override fun reverse(original: O, change: T): O {
            val copy = original::class.memberFunctions.first { it.name == "copy" }
            val field = copy.parameters.first { it.name == property.name }
            return copy.callBy(mapOf(copy.instanceParameter!! to original, field to change)) as O
        }
    })

/** Splits a data URL ("data:<type>;base64,<payload>") into content type and payload. */
fun String.fromDataUrl(): Pair<String, String> =
    substringAfter("data:").substringBefore(",").removeSuffix(";base64") to substringAfter(",")
