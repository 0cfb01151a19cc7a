/*
 * Gives typed access to the views of the store_header layout: a CardView, an EditText and four
 * ImageViews under a ConstraintLayout root. bind resolves each by id and fails on the first
 * missing one. ActivityMainBinding.bind calls it with its store_header child, so the view with
 * that id must contain all six.
 */
package com.example.wincastore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wincastore.R;

public final class StoreHeaderBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final CardView cvSearch;
    public final EditText etSearch;
    public final ImageView ivSearch;
    public final ImageView ivStoreLogo;
    public final ImageView ivUserProfile;
    public final ImageView ivWincaStoreLogo;
    private StoreHeaderBinding(ConstraintLayout rootView, CardView cvSearch, EditText etSearch, ImageView ivSearch, ImageView ivStoreLogo, ImageView ivUserProfile, ImageView ivWincaStoreLogo) {
        this.rootView = rootView;
        this.cvSearch = cvSearch;
        this.etSearch = etSearch;
        this.ivSearch = ivSearch;
        this.ivStoreLogo = ivStoreLogo;
        this.ivUserProfile = ivUserProfile;
        this.ivWincaStoreLogo = ivWincaStoreLogo;
    }
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
    public static StoreHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    /**
     * Inflates without attaching, then adds the root only when attachToParent is true; passing
     * true with a null parent throws NullPointerException at addView.
     */
    public static StoreHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.store_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    /**
     * The order is cv_search, et_search, iv_search, iv_store_logo, iv_user_profile,
     * iv_winca_store_logo. Lookups run by id anywhere below the given root, so the EditText is
     * found whether or not it sits inside the CardView.
     */
    public static StoreHeaderBinding bind(View rootView) {
        int id = R.id.cv_search;
        CardView cvSearch = ViewBindings.findChildViewById(rootView, id);
        if (cvSearch != null) {
            id = R.id.et_search;
            // et_search must be an EditText, or at least a subclass of it, for this assignment to
            // succeed.
            EditText etSearch = ViewBindings.findChildViewById(rootView, id);
            if (etSearch != null) {
                id = R.id.iv_search;
                ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
                if (ivSearch != null) {
                    id = R.id.iv_store_logo;
                    ImageView ivStoreLogo = ViewBindings.findChildViewById(rootView, id);
                    if (ivStoreLogo != null) {
                        id = R.id.iv_user_profile;
                        ImageView ivUserProfile = ViewBindings.findChildViewById(rootView, id);
                        if (ivUserProfile != null) {
                            id = R.id.iv_winca_store_logo;
                            ImageView ivWincaStoreLogo = ViewBindings.findChildViewById(rootView, id);
                            if (ivWincaStoreLogo != null) {
                                // The cast requires a ConstraintLayout root; any other root type
                                // throws ClassCastException after all six lookups succeed.
                                return new StoreHeaderBinding((ConstraintLayout)rootView, cvSearch, etSearch, ivSearch, ivStoreLogo, ivUserProfile, ivWincaStoreLogo);
                            }
                        }
                    }
                }
            }
        }
        // id is the first id whose lookup returned null, for example R.id.iv_search when only
        // cv_search and et_search were found, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
