/*
 * Wraps one section header row: a LinearLayout root containing the sectionTitle TextView. inflate
 * creates the row and optionally attaches it, then bind checks that the title exists and builds
 * the holder. If the title is absent, bind throws a NullPointerException with the ID's resource
 * name.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class ListSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionTitle;

  private ListSectionBinding(@NonNull LinearLayout rootView, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced false so the parent only provides layout params; a true flag
    // attaches via addView and then needs a non-null parent.
    View root = inflater.inflate(R.layout.list_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListSectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sectionTitle;
      TextView sectionTitle = rootView.findViewById(id);
      if (sectionTitle == null) {
        break missingId;
      }

      // Binding a view whose root is not a LinearLayout fails at this cast.
      return new ListSectionBinding((LinearLayout) rootView, sectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
