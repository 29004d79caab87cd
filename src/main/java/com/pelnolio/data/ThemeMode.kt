/*
 * Lists theme choices, each with a display title; SettingsManager stores their names.
 */
package com.pelnolio.data

enum class ThemeMode(val title: String) {
    SYSTEM("Sistema"),
    LIGHT("Claro"),
    DARK("Escuro")
}
