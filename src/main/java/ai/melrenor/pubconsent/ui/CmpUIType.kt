package ai.melrenor.pubconsent.ui

/**
 * Lists the presentation kinds that CmpUIConfig.uiType chooses between.
 */
enum class CmpUIType {
    POPUP,
    DIALOG,
    FRAGMENT,
    ACTIVITY,
}
