package de.prinotor.cardlink.api.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module for the CardLink API SDK.
 *
 * It currently binds nothing. Include your own implementations in a separate module and combine:
 * ```kotlin
 * fun myModule() = module { /* your type bindings */ }
 *
 * val app = module {
 *     includes(cardLinkSdk, myModule())
 * }
 * ```
 */
val cardLinkSdk: Module =
    module {

    }
