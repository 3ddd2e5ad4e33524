/*
 * Fixed set of eighteen destinations, from Library through Settings, each a plain constant
 * carrying no data.
 */
package com.velvonor.player.model

enum class LibraryDestination {
    Library,
    Discover,
    Playing,
    Profile,
    Import,
    PlaylistArchive,
    Assistant,
    Tasks,
    Sources,
    Storage,
    Recommendations,
    RecommendationHistory,
    SmartManager,
    TasteRadar,
    AudioHelp,
    About,
    Tutorial,
    Settings
}
