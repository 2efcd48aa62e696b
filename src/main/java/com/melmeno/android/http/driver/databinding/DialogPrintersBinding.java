/*
 * Binds the dialog_printers layout, which holds an add button, a close button and a printer list
 * view under a LinearLayout root. Both inflate overloads end in bind. bind resolves the three IDs
 * in order and throws on the first one that is absent, so a returned binding always has every
 * field set.
 */
package com.melmeno.android.http.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.android.http.driver.R;

public final class DialogPrintersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddPrinter;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final ListView lvPrinters;

  private DialogPrintersBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddPrinter,
      @NonNull Button btnClose, @NonNull ListView lvPrinters) {
    this.rootView = rootView;
    this.btnAddPrinter = btnAddPrinter;
    this.btnClose = btnClose;
    this.lvPrinters = lvPrinters;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrintersBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's XML layout params are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrintersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_printers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrintersBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAddPrinter;
      Button btnAddPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPrinter == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.lvPrinters;
      ListView lvPrinters = ViewBindings.findChildViewById(rootView, id);
      if (lvPrinters == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogPrintersBinding((LinearLayout) rootView, btnAddPrinter, btnClose,
          lvPrinters);
    }
    // This is reached only through a break. getResourceName turns the failing ID into its resource
    // name, so the message names the view, such as lvPrinters, instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
