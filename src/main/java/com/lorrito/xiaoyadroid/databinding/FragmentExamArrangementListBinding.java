/*
 * Binds the exam arrangement list layout: a floating button, a RecyclerView and a progress bar,
 * each found once by id. The same binding also backs the exam score screen. inflate creates the
 * layout and gives its root to bind, which throws NullPointerException naming the first id it
 * cannot find.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrito.xiaoyadroid.R;

public final class FragmentExamArrangementListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentExamArrangementListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull RecyclerView list,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.fab = fab;
    this.list = list;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExamArrangementListBinding inflate(@NonNull LayoutInflater inflater) {
    // The view is created with no parent and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExamArrangementListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view afterwards, so bind gets the layout root; true with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_exam_arrangement_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExamArrangementListBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out here with id left on that view's id.
    missingId: {
      id = R.id.fab;
      // Found anywhere in the tree under rootView.
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast requires a CoordinatorLayout root.
      return new FragmentExamArrangementListBinding((CoordinatorLayout) rootView, fab, list,
          progressBar);
    }
    // The message carries the full resource name of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
