/*
 * A callback with no arguments, so an implementer has to fetch the current contacts itself.
 */
package com.pingan.pavoipphone.contacts;

public interface OnContactsChangedListener {
    public void onContactsChanged();
}
