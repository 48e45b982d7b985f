package com.peldenex.data.samcan;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Object class used to encapsulate stored search bar data.
 */
public class SearchObject {

    private String value;
    /**
     * This is an internal list, so later changes to the caller's list do not affect it.
     */
    private final ObservableList<Parameter>  parameterList =  FXCollections.observableArrayList();
    private int searchBarIndex;

    /**
     * Constructor for SearchObject.
     * @param value - stored search bar value.
     * @param searchBarIndex - search bar index number associate with the stored search bar data.
     * @param parameterList - list of parameters mapped to the search bar.
     */
    public SearchObject(String value, int searchBarIndex, ObservableList<Parameter> parameterList) {

        this.value = value;
        this.searchBarIndex = searchBarIndex;
        // The elements are copied into the internal list; the caller's list object is not kept.
        this.parameterList.addAll(parameterList);

    }

    /**
     * Gets the saved value of the entered text in the search bar.
     * @return - returns the saved value of the entered text in the search bar.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the saved entered parameter text.
     * @param value - new saved value of the entered parameter text.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the list of parameters associated with the current search.
     * @return - returns the list of parameters associated with the current search.
     */
    public ObservableList<Parameter> getParameterList() {
        // The live internal list is returned, so callers' changes alter this search's contents.
        return parameterList;
    }

    /**
     * Adds the given parameters to the list associated with the current search.
     * @param parameterList - parameters to add to the list associated with the current search.
     */
    public void addParameters(ObservableList<Parameter> parameterList) { this.parameterList.addAll(parameterList); }

    /**
     * Gets the index of the search bar associated with the current search object.
     * @return - returns the index of the search bar associated with the current search object.
     */
    public int getSearchBarIndex() {
        return searchBarIndex;
    }

    /**
     * Sets the index of the search bar associated with the current search object.
     * @param searchBarIndex - new index of the search bar associated with the current search object.
     */
    public void setSearchBarIndex(int searchBarIndex) {
        this.searchBarIndex = searchBarIndex;
    }

}
