/*
 * Supplies Gson with a type token for decoding JSON into DoctagPlacementCallback.
 */
package de.qualelin.docsrv.ui.forms

import com.google.gson.reflect.TypeToken

internal class DoctagPlacementCallbackType : TypeToken<DoctagPlacementCallback>()
