package com.galvivik.keepcalm.listeners;

/**
 * Receives the click on RemoveAdsDialog's button.
 */
public interface RemoveAdsDialogListener {
    void onClickClose();
}
