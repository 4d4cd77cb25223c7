/*
 * Records the wall-clock milliseconds at creation or Update and reports the time passed since.
 */
package com.calretro.epvweb.epvlib.erbase;

public class ERTimeStamp {
    long m_lTime = System.currentTimeMillis();

    public void Update() {
        m_lTime = System.currentTimeMillis();
    }

    // milliseconds since the last Update
    public float Elapsed() {
        return System.currentTimeMillis() - m_lTime;
    }
}
