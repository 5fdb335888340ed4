/*
 * Holder, never instantiated, for a plain data type that carries one journal's name, share id and
 * privacy value in public fields.
 */
package com.velbevik.view.fragment.journal;

/**
 * The travel journal.
 */
public final class JournalFragment {

    private JournalFragment() {
    }

    /**
     * Name, share id and privacy of a journal (ZJOURNAL's ZNAME, ZIDSHARE, ZTRIPJOURNALPRIVACY).
     */
    public static class JournalSummary {
        public String name;
        public int idShare;
        public int privacy;
    }
}
