/*
 * Holds a single subject id; a filter can only be made through forSubject, because the constructor
 * is private.
 */
package com.velbevik.osm.views.filter;

/**
 * Filter of the POIs shown on a map: only those of one subject.
 */
public final class SubjectFilter {

    public final int subjectId;

    private SubjectFilter(int subjectId) {
        this.subjectId = subjectId;
    }

    public static SubjectFilter forSubject(int subjectId) {
        return new SubjectFilter(subjectId);
    }
}
