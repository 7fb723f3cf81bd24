/*
 * Holds the list of ActionBarItem entries a bar shows and leaves building each entry's view to
 * subclasses via getView. The no-argument constructor leaves the pool null; set one before the bar
 * is shown.
 */
package com.meldevex.android.view.actionbar;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class ActionBarAdapter {
    private ArrayList<ActionBarItem> mActionPool;
    
    public ActionBarAdapter() {
        mActionPool = null;
    }
    
    public ActionBarAdapter(ArrayList<ActionBarItem> actionPool) {
        mActionPool = actionPool;
    }
    
    public ArrayList<ActionBarItem> getActionPool() {
        return mActionPool;
    }
    
    public void setActionPool(ArrayList<ActionBarItem> actionPool) {
        mActionPool = actionPool;
    }
    
    public abstract View getView(ActionBarItem action, View convertView, ViewGroup parent);
}
