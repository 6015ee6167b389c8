package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.OnBackPressCallback

/**
 * A way of presenting the CMP UI that CmpView can hold: the [CmpViewStrategy] members, plus the
 * back press check that CmpView hands to CmpUIConfig.
 */
interface CmpViewType : CmpViewStrategy, OnBackPressCallback
