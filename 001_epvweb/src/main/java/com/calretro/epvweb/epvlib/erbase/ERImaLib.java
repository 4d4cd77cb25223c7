package com.calretro.epvweb.epvlib.erbase;

// the annotation lines of one .ima file
public class ERImaLib {
    public ERArray<String> annotations = new ERArray<>();
}
