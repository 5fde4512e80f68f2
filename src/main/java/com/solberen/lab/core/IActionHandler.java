package com.solberen.lab.core;

/**
 * Receives actions from the chat bar's parts (e.g. 1 for an IME back press, 9 for a position
 * change), with their data and the part that sent them.
 */
public interface IActionHandler {
    void handleAction(int action, Object data, Object sender);
}
