/*
 * Immutable result of a parameter upload, carrying a title, a message and two optional lists: menu
 * map conflicts and per-item summaries. The shorter constructors delegate to the four-argument one
 * with empty lists. Callers can test the has methods before reading either list.
 */
package com.peldenex.gui.conflictHelpers;

import com.peldenex.gui.uploadHelpers.ParameterUploadSummaryItem;

import java.util.Collections;
import java.util.List;

public class ParameterUploadResult {
    private final String title;
    private final String message;
    private final List<MenuMapConflict> menuMapConflicts;
    private final List<ParameterUploadSummaryItem> summaryItems;

    public ParameterUploadResult(String title, String message) {
        this(title, message, Collections.emptyList(), Collections.emptyList());
    }

    public ParameterUploadResult(String title, String message, List<MenuMapConflict> menuMapConflicts) {
        this(title, message, menuMapConflicts, Collections.emptyList());
    }

    public ParameterUploadResult(String title, String message, List<MenuMapConflict> menuMapConflicts,
                                 List<ParameterUploadSummaryItem> summaryItems) {
        this.title = title;
        this.message = message;
        // A null list becomes an empty list, so hasMenuMapConflicts and hasUploadSummaryItems
        // never meet a null and return false instead. A non-null list is stored as the same
        // reference that was passed in.
        this.menuMapConflicts = menuMapConflicts == null ? Collections.emptyList() : menuMapConflicts;
        this.summaryItems = summaryItems == null ? Collections.emptyList() : summaryItems;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMenuMapConflicts() {
        return !menuMapConflicts.isEmpty();
    }

    public List<MenuMapConflict> getMenuMapConflicts() {
        return menuMapConflicts;
    }

    public boolean hasUploadSummaryItems() {
        return !summaryItems.isEmpty();
    }

    public List<ParameterUploadSummaryItem> getSummaryItems() {
        return summaryItems;
    }
}
