/*
 * Holds typed references to one exam-score list row: a FrameLayout root with eight TextViews. They
 * cover the course name, a credit and its caption, a main score, and two further scores, each with
 * a caption. Callers inflate the row here or pass an existing root to bind. bind resolves the
 * children one ID at a time and returns the holder only if every one is found.
 */
package com.lorrito.xiaoyadroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorrito.xiaoyadroid.R;

public final class ListExamScoreBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView courseName;

  @NonNull
  public final TextView credit;

  @NonNull
  public final TextView creditCaption;

  /**
   * score, score1 and score2 are distinct views, and each is a required child, so a layout that
   * drops one makes bind throw rather than return a partial holder.
   */
  @NonNull
  public final TextView score;

  @NonNull
  public final TextView score1;

  @NonNull
  public final TextView score2;

  @NonNull
  public final TextView scoreCaption1;

  @NonNull
  public final TextView scoreCaption2;

  private ListExamScoreBinding(@NonNull FrameLayout rootView, @NonNull TextView courseName,
      @NonNull TextView credit, @NonNull TextView creditCaption, @NonNull TextView score,
      @NonNull TextView score1, @NonNull TextView score2, @NonNull TextView scoreCaption1,
      @NonNull TextView scoreCaption2) {
    this.rootView = rootView;
    this.courseName = courseName;
    this.credit = credit;
    this.creditCaption = creditCaption;
    this.score = score;
    this.score1 = score1;
    this.score2 = score2;
    this.scoreCaption1 = scoreCaption1;
    this.scoreCaption2 = scoreCaption2;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListExamScoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListExamScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params because attach is false here; addView
    // below attaches the row on request and needs parent to be non-null in that case.
    View root = inflater.inflate(R.layout.list_exam_score, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListExamScoreBinding bind(@NonNull View rootView) {
    int id;
    // The order of lookups matches field order, and id tracks the current one so a break reports
    // it. For instance, with score2 missing, the first five lookups succeed, id becomes
    // R.id.score2, and neither caption is looked up.
    missingId: {
      id = R.id.courseName;
      TextView courseName = rootView.findViewById(id);
      if (courseName == null) {
        break missingId;
      }

      id = R.id.credit;
      TextView credit = rootView.findViewById(id);
      if (credit == null) {
        break missingId;
      }

      id = R.id.creditCaption;
      TextView creditCaption = rootView.findViewById(id);
      if (creditCaption == null) {
        break missingId;
      }

      id = R.id.score;
      TextView score = rootView.findViewById(id);
      if (score == null) {
        break missingId;
      }

      id = R.id.score1;
      TextView score1 = rootView.findViewById(id);
      if (score1 == null) {
        break missingId;
      }

      id = R.id.score2;
      TextView score2 = rootView.findViewById(id);
      if (score2 == null) {
        break missingId;
      }

      id = R.id.scoreCaption1;
      TextView scoreCaption1 = rootView.findViewById(id);
      if (scoreCaption1 == null) {
        break missingId;
      }

      id = R.id.scoreCaption2;
      TextView scoreCaption2 = rootView.findViewById(id);
      if (scoreCaption2 == null) {
        break missingId;
      }

      // All eight children are TextViews, so the arguments must follow the constructor's parameter
      // order exactly, or fields would be wired to the wrong views without a compile error; the
      // root must also be a FrameLayout.
      return new ListExamScoreBinding((FrameLayout) rootView, courseName, credit, creditCaption,
          score, score1, score2, scoreCaption1, scoreCaption2);
    }
    // Reached only after a break; the resource name of id makes the exception identify which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
