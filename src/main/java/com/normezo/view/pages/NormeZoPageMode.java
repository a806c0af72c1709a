/*
 * Two page phases with fixed numeric ids, used to save and restore a page's phase as an int.
 */
package com.normezo.view.pages;

public enum  NormeZoPageMode {
    FIRST_PHASE(1),SECOND_PHASE(2);

    private int id;
    NormeZoPageMode(int id){
        this.id = id;
    }

    /**
     * Any id other than 1 or 2 yields null.
     */
    public static NormeZoPageMode getById(int id){
        NormeZoPageMode mode = null;
        if(FIRST_PHASE.id == id){
            mode = FIRST_PHASE;
        }else if(SECOND_PHASE.id == id){
            mode = SECOND_PHASE;
        }
        return mode;
    }

    public int getId() {
        return id;
    }
}
