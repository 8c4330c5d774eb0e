/*
 * Callbacks reporting debug text and the success or failure of login and gifts.
 */
package com.ralverio.petsapp;

public interface OTGListener
{
    void OnOTGDebugInfo(String text);
    void OnOTGGiftSuccess();
    void OnOTGGiftFailure(String text);
    void OnOTGLoginSuccess();
    void OnOTGLoginFailure(String text);
}
