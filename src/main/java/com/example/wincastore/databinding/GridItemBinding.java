/*
 * Gives typed access to the eight child views of the grid_item layout, whose root is a CardView.
 * inflate builds the layout, optionally adds it to a parent, and passes the root to bind. bind
 * looks up each child by id in a fixed order and keeps the id of the current lookup, so a missing
 * view can be named in the exception. The found views become public final fields, set once by the
 * private constructor.
 */
package com.example.wincastore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wincastore.R;

public final class GridItemBinding implements ViewBinding {
    private final CardView rootView;
    public final ImageView cancelDownloadButton;
    public final ProgressBar downloadProgressBar;
    public final LinearLayout downloadProgressLayout;
    public final TextView downloadStatusText;
    public final ImageView imageView;
    public final TextView textView;
    public final TextView textViewPrice;
    public final TextView textViewSubtitle;
    private GridItemBinding(CardView rootView, ImageView cancelDownloadButton, ProgressBar downloadProgressBar, LinearLayout downloadProgressLayout, TextView downloadStatusText, ImageView imageView, TextView textView, TextView textViewPrice, TextView textViewSubtitle) {
        this.rootView = rootView;
        this.cancelDownloadButton = cancelDownloadButton;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressLayout = downloadProgressLayout;
        this.downloadStatusText = downloadStatusText;
        this.imageView = imageView;
        this.textView = textView;
        this.textViewPrice = textViewPrice;
        this.textViewSubtitle = textViewSubtitle;
    }
    @Override
    public CardView getRoot() {
        return this.rootView;
    }
    /**
     * Inflates with a null parent, so the CardView root comes back unattached and without layout
     * parameters from any container; the caller must add it.
     */
    public static GridItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    /**
     * parent is passed to the inflater only to derive layout parameters, since attachToRoot is
     * always false. The root is added with addView only when attachToParent is true, which
     * requires parent to be non-null.
     */
    public static GridItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.grid_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    /**
     * Requires cancelDownloadButton, downloadProgressBar, downloadProgressLayout,
     * downloadStatusText, imageView, textView, textViewPrice and textViewSubtitle, checked in that
     * order. Each null check guards the next lookup, so only one missing view is reported, the
     * first in that order, even if several are absent.
     */
    public static GridItemBinding bind(View rootView) {
        int id = R.id.cancelDownloadButton;
        // Each lookup assumes the layout declares the view with that widget type. A mismatch throws
        // ClassCastException instead of the missing-view error.
        ImageView cancelDownloadButton = ViewBindings.findChildViewById(rootView, id);
        if (cancelDownloadButton != null) {
            id = R.id.downloadProgressBar;
            ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressBar != null) {
                id = R.id.downloadProgressLayout;
                LinearLayout downloadProgressLayout = ViewBindings.findChildViewById(rootView, id);
                if (downloadProgressLayout != null) {
                    id = R.id.downloadStatusText;
                    TextView downloadStatusText = ViewBindings.findChildViewById(rootView, id);
                    if (downloadStatusText != null) {
                        id = R.id.imageView;
                        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                        if (imageView != null) {
                            id = R.id.textView;
                            TextView textView = ViewBindings.findChildViewById(rootView, id);
                            if (textView != null) {
                                id = R.id.textViewPrice;
                                TextView textViewPrice = ViewBindings.findChildViewById(rootView, id);
                                if (textViewPrice != null) {
                                    id = R.id.textViewSubtitle;
                                    TextView textViewSubtitle = ViewBindings.findChildViewById(rootView, id);
                                    if (textViewSubtitle != null) {
                                        // The root must itself be a CardView; a layout whose root
                                        // is another type throws ClassCastException here after all
                                        // children were found.
                                        return new GridItemBinding((CardView)rootView, cancelDownloadButton, downloadProgressBar, downloadProgressLayout, downloadStatusText, imageView, textView, textViewPrice, textViewSubtitle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. id then holds the failed lookup's id, for
        // example R.id.textViewPrice when the first six views exist, and its resource name is
        // appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
