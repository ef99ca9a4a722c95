/*
 * Holds typed references to the timetable screen's CoordinatorLayout root, its
 * FloatingActionButton, TimetableView and ProgressBar. inflate builds the view tree from the
 * layout and passes the root to bind. bind looks up each child by ID in a fixed order and
 * constructs the holder only when all three are found. The first missing child aborts with a
 * NullPointerException naming it.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrito.xiaoyadroid.R;
import com.lorrito.xiaoyadroid.views.TimetableView;

public final class FragmentTimetableBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TimetableView timetable;

  @NonNull
  public final ProgressBar timetableProgressBar;

  private FragmentTimetableBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull TimetableView timetable,
      @NonNull ProgressBar timetableProgressBar) {
    this.rootView = rootView;
    this.fab = fab;
    this.timetable = timetable;
    this.timetableProgressBar = timetableProgressBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimetableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimetableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the parent's layout params without attaching; addView below attaches
    // only on request, so a true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_timetable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimetableBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before the lookup, so breaking out of this labeled block
    // leaves id at the first missing child; e.g. if fab is found but timetable is not, id equals
    // R.id.timetable and the progress bar is never looked up.
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.timetable;
      TimetableView timetable = rootView.findViewById(id);
      if (timetable == null) {
        break missingId;
      }

      id = R.id.timetable_progressBar;
      ProgressBar timetableProgressBar = rootView.findViewById(id);
      if (timetableProgressBar == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a CoordinatorLayout; binding any other root view
      // throws ClassCastException here.
      return new FragmentTimetableBinding((CoordinatorLayout) rootView, fab, timetable,
          timetableProgressBar);
    }
    // getResourceName turns the numeric ID back into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
