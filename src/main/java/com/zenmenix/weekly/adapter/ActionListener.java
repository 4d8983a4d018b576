/*
 * Callback for a plain action or an action carrying text.
 */
package com.zenmenix.weekly.adapter;

public interface ActionListener {

    void onAction();

    void onActionWithText(String text);

}
