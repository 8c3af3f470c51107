/*
 * Enum of the app's navigable pages, one value per screen.
 */
package com.example.vpnglobal

enum class AppPage { HOME, SERVERS, HELP, FEEDBACK, ABOUT, TERMS, PRIVACY }
