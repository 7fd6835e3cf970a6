package de.allelin.app.discovery

/** Auswählbare Discovery-Methoden */
enum class DiscoveryMethod { MDNS, BROADCAST }
