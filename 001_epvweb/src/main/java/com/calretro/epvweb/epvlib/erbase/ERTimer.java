/*
 * Timer contract: run, cancel, or schedule after a delay in milliseconds.
 */
package com.calretro.epvweb.epvlib.erbase;

public abstract class ERTimer {
    public abstract void Run();
    public abstract void Cancel();
    public abstract void Schedule(int delayMs);
}
