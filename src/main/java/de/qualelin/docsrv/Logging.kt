package de.qualelin.docsrv

import com.google.gson.Gson
import mu.two.KLogger
import mu.two.KotlinLogging

/** The project's logger (kotlin-logging, as Kweb uses it). */
val logger: KLogger = KotlinLogging.logger("docsrv")

/** The project's JSON mapper. */
val gson: Gson = Gson()
