/*
 * Holds the list of PopMenuItem entries a menu shows and leaves building each entry's view to
 * subclasses via getView. The no-argument constructor leaves the pool null; set one before the
 * menu is shown.
 */
package com.meldevex.android.view.popmenu;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class PopMenuAdapter {
    private ArrayList<PopMenuItem> mActionPool;
    
    public PopMenuAdapter() {
        mActionPool = null;
    }
    
    public PopMenuAdapter(ArrayList<PopMenuItem> actionPool) {
        mActionPool = actionPool;
    }
    
    public ArrayList<PopMenuItem> getActionPool() {
        return mActionPool;
    }
    
    public void setActionPool(ArrayList<PopMenuItem> actionPool) {
        mActionPool = actionPool;
    }
    
    public abstract View getView(PopMenuItem action, View convertView, ViewGroup parent);
}
