/*
 * A single no-argument hook that callers run through invoke.
 */
package com.drarorel.android.cnkireader;

public interface Callback {
    public void invoke ();
}
