/*
 * Gives typed access to the views of the activity_main layout: inflate builds the tree and passes
 * its root to bind, which finds each required child by id and hands them to the private
 * constructor. The nav_drawer and store_header children are bound in turn through NavDrawerBinding
 * and StoreHeaderBinding, so their required views are checked as well.
 */
package com.example.wincastore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wincastore.R;

public final class ActivityMainBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final View headerBorder;
    public final View navBorder;
    public final NavDrawerBinding navDrawer;
    public final RecyclerView recyclerView;
    public final StoreHeaderBinding storeHeader;
    private ActivityMainBinding(ConstraintLayout rootView, View headerBorder, View navBorder, NavDrawerBinding navDrawer, RecyclerView recyclerView, StoreHeaderBinding storeHeader) {
        this.rootView = rootView;
        this.headerBorder = headerBorder;
        this.navBorder = navBorder;
        this.navDrawer = navDrawer;
        this.recyclerView = recyclerView;
        this.storeHeader = storeHeader;
    }
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    /**
     * Always inflates with attachToRoot false, then adds the root to parent only when
     * attachToParent is true; a true flag with a null parent throws NullPointerException at
     * addView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    /**
     * Checks header_border, nav_border, nav_drawer, recyclerView and store_header in that order
     * and stops at the first one missing. id is reassigned before each lookup, so if header_border
     * and nav_border exist but nav_drawer does not, id ends as R.id.nav_drawer and the exception
     * names it.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.header_border;
        View headerBorder = ViewBindings.findChildViewById(rootView, id);
        if (headerBorder != null) {
            id = R.id.nav_border;
            View navBorder = ViewBindings.findChildViewById(rootView, id);
            if (navBorder != null) {
                id = R.id.nav_drawer;
                View navDrawerView = ViewBindings.findChildViewById(rootView, id);
                if (navDrawerView != null) {
                    // A view missing inside the drawer throws from NavDrawerBinding.bind with the
                    // drawer's own id, before recyclerView is looked up.
                    NavDrawerBinding navDrawer = NavDrawerBinding.bind(navDrawerView);
                    id = R.id.recyclerView;
                    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                    if (recyclerView != null) {
                        id = R.id.store_header;
                        View storeHeaderView = ViewBindings.findChildViewById(rootView, id);
                        if (storeHeaderView != null) {
                            StoreHeaderBinding storeHeader = StoreHeaderBinding.bind(storeHeaderView);
                            // The root must be a ConstraintLayout, or this cast throws
                            // ClassCastException even after every child was found.
                            return new ActivityMainBinding((ConstraintLayout)rootView, headerBorder, navBorder, navDrawer, recyclerView, storeHeader);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
