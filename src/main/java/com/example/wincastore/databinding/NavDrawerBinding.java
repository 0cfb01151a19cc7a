/*
 * Gives typed access to six views of the nav_drawer layout, five LinearLayouts and one
 * FrameLayout, under a ConstraintLayout root. bind finds each view by id and builds the instance.
 * ActivityMainBinding.bind calls it with its nav_drawer child, and the inflate overloads call it
 * for a freshly inflated layout.
 */
package com.example.wincastore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wincastore.R;

public final class NavDrawerBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final LinearLayout navAiHub;
    public final LinearLayout navDownloads;
    public final FrameLayout navGift;
    public final LinearLayout navHome;
    public final LinearLayout navLibrary;
    public final LinearLayout navWhatsNew;
    private NavDrawerBinding(ConstraintLayout rootView, LinearLayout navAiHub, LinearLayout navDownloads, FrameLayout navGift, LinearLayout navHome, LinearLayout navLibrary, LinearLayout navWhatsNew) {
        this.rootView = rootView;
        this.navAiHub = navAiHub;
        this.navDownloads = navDownloads;
        this.navGift = navGift;
        this.navHome = navHome;
        this.navLibrary = navLibrary;
        this.navWhatsNew = navWhatsNew;
    }
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
    public static NavDrawerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    /**
     * attachToRoot is always false, and the root is added to parent only when attachToParent is
     * true, so a true flag with a null parent throws NullPointerException.
     */
    public static NavDrawerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.nav_drawer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    /**
     * Looks up nav_ai_hub, nav_downloads, nav_gift, nav_home, nav_library and nav_whats_new in
     * that order. Lookup stops at the first null, so only that id is reported even if later views
     * are also missing.
     */
    public static NavDrawerBinding bind(View rootView) {
        int id = R.id.nav_ai_hub;
        LinearLayout navAiHub = ViewBindings.findChildViewById(rootView, id);
        if (navAiHub != null) {
            id = R.id.nav_downloads;
            LinearLayout navDownloads = ViewBindings.findChildViewById(rootView, id);
            if (navDownloads != null) {
                id = R.id.nav_gift;
                // nav_gift must be declared as a FrameLayout in the layout. Otherwise this
                // assignment throws ClassCastException.
                FrameLayout navGift = ViewBindings.findChildViewById(rootView, id);
                if (navGift != null) {
                    id = R.id.nav_home;
                    LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
                    if (navHome != null) {
                        id = R.id.nav_library;
                        LinearLayout navLibrary = ViewBindings.findChildViewById(rootView, id);
                        if (navLibrary != null) {
                            id = R.id.nav_whats_new;
                            LinearLayout navWhatsNew = ViewBindings.findChildViewById(rootView, id);
                            if (navWhatsNew != null) {
                                // When this is called from ActivityMainBinding, the view with id
                                // nav_drawer is the one that must be a ConstraintLayout, or this
                                // cast throws ClassCastException.
                                return new NavDrawerBinding((ConstraintLayout)rootView, navAiHub, navDownloads, navGift, navHome, navLibrary, navWhatsNew);
                            }
                        }
                    }
                }
            }
        }
        // id names the first missing view, for example R.id.nav_home when the first three exist,
        // and its full resource name ends the message of the NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
