package com.galvivik.keepcalm.listeners;

/**
 * Receives the clicks on a dialog's two buttons.
 */
public interface GenericDialogListener {
    void onClickGenDialogBtnOk();

    void onClickGenDialogBtnCancel();
}
