/*
 * Holds the string route names for the navigation destinations.
 */
package de.allelin.app.ui.navigation

/**
 * Navigation-Routen.
 */
object Routes {
    const val CONNECTION = "connection"
    const val PAIRING = "pairing"
    const val SERVER_LIST = "server_list"
    const val TABS = "tabs"
}
