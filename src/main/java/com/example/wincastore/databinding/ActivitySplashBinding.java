/*
 * Gives typed access to the two ImageViews of the activity_splash layout: inflate builds the
 * layout and passes its root to bind, which finds loading_spinner and then logo by id and fails on
 * the first one absent.
 */
package com.example.wincastore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wincastore.R;

public final class ActivitySplashBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageView loadingSpinner;
    public final ImageView logo;
    private ActivitySplashBinding(ConstraintLayout rootView, ImageView loadingSpinner, ImageView logo) {
        this.rootView = rootView;
        this.loadingSpinner = loadingSpinner;
        this.logo = logo;
    }
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
    public static ActivitySplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    /**
     * Inflates detached and adds the root to parent only when attachToParent is true, so a true
     * flag needs a non-null parent.
     */
    public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static ActivitySplashBinding bind(View rootView) {
        int id = R.id.loading_spinner;
        ImageView loadingSpinner = ViewBindings.findChildViewById(rootView, id);
        if (loadingSpinner != null) {
            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo != null) {
                return new ActivitySplashBinding((ConstraintLayout)rootView, loadingSpinner, logo);
            }
        }
        // id still holds the last id tried, so the message names the missing view, for example
        // logo when only loading_spinner was found; getResourceName supplies the full name in
        // package:id/logo form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
