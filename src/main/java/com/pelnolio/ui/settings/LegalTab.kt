/*
 * Lists the legal document tabs, each with its Portuguese display title.
 */
package com.pelnolio.ui.settings

enum class LegalTab(val title: String) {
    TERMS("Termos de Serviço"),
    PRIVACY("Privacidade")
}
