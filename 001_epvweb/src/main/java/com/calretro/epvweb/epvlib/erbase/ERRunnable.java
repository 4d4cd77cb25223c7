/*
 * A base class whose Run does nothing until a subclass overrides it.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERRunnable {
    //virtual
    public void Run() {
    };
}
