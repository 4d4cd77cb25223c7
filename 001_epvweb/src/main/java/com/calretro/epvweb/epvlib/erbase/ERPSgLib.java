/*
 * Holds a named group of annotation objects together with a list of annotation strings, and
 * compares groups by name alone.
 */
package com.calretro.epvweb.epvlib.erbase;

import com.calretro.epvweb.epvlib.annotation.AnnotationBase;

public class ERPSgLib {

    public void add(AnnotationBase annotation) {
        // Rebuilds the list if a caller has set the public bases field to null, so add still works
        // after that.
        if (bases == null) bases = new ERArray<>();
        bases.add(annotation);
    }

    public void clear() {
        if (bases == null) return;
        bases.clear();
    }

    public int size() {
        if (bases == null) return 0;
        return bases.size();
    }

    public AnnotationBase get(int i) {
        return bases.get(i);
    }

    public String name = null;

    public ERArray<String> annotations;

    public ERArray<AnnotationBase> bases;

    public ERPSgLib() {
        annotations = new ERArray<>();
        bases = new ERArray<>();
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ERPSgLib)) return false;
        // Objects.equals treats two null names as equal, and neither list is compared.
        return java.util.Objects.equals(((ERPSgLib)o).name, name);
    }
};
