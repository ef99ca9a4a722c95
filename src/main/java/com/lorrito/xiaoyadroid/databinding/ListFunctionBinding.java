/*
 * Binds a function list row: a FrameLayout root with title and description TextViews and an
 * AppCompatImageView field named rightArrow. inflate builds the row and passes it to bind. bind
 * looks up description, right_arrow and title in turn and returns a holder only when all three
 * exist. Otherwise it throws a NullPointerException naming the missing ID.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class ListFunctionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final AppCompatImageView rightArrow;

  @NonNull
  public final TextView title;

  private ListFunctionBinding(@NonNull FrameLayout rootView, @NonNull TextView description,
      @NonNull AppCompatImageView rightArrow, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.rightArrow = rightArrow;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFunctionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListFunctionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced false so the parent only provides layout params; attachment happens
    // below via addView and then requires a non-null parent.
    View root = inflater.inflate(R.layout.list_function, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFunctionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      // The resource ID uses underscores while the field is camel case; this ID must exist in the
      // layout resources or the class will not compile.
      id = R.id.right_arrow;
      // The assignment casts the found view, so any widget other than an AppCompatImageView at
      // this ID throws ClassCastException instead of reaching the null check.
      AppCompatImageView rightArrow = rootView.findViewById(id);
      if (rightArrow == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast; with description, rightArrow and title all
      // found, this is the only exit that returns.
      return new ListFunctionBinding((FrameLayout) rootView, description, rightArrow, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
