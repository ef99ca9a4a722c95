/*
 * Shows the student's exam scores in a list and a GPA report on the button. Loading starts when
 * the animation listener reports that the animation has ended. loadScores then fetches from the
 * app's shared Assistant on the main dispatcher, keeps the list for the button and fills the
 * adapter. Login and rate-limit failures go to the host's OnReLoginListener. The binding is
 * cleared when the view is destroyed, so results that arrive late touch views only through null
 * checks.
 */
package com.lorrito.xiaoyadroid.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.adapters.ExamScoreRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.education.models.ExamScore
import com.lorrito.xiaoyadroid.databinding.FragmentExamArrangementListBinding
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import com.lorrito.xiaoyadroid.fragments.base.AnimationObservableFragment
import com.lorrito.xiaoyadroid.helpers.GpaHelper
import com.lorrito.xiaoyadroid.listeners.OnReLoginListener
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.UncheckedIOException

/**
 * The student's scores grouped by classification; the button shows the GPA report.
 * Activities containing this fragment MUST implement the [OnReLoginListener] interface.
 */
class ExamScoreFragment : AnimationObservableFragment() {

    private var _binding: FragmentExamArrangementListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window it throws.
     */
    private val binding get() = _binding!!
    private lateinit var app: MyApp
    private var reLoginListener: OnReLoginListener? = null

    private lateinit var adapter: ExamScoreRecyclerViewAdapter
    /**
     * Null until a load succeeds, so the button ignores taps until then.
     */
    private var scores: List<ExamScore>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnReLoginListener; any other host fails here, when the fragment
        // is attached.
        if (context is OnReLoginListener) {
            reLoginListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        // The title is set on attach and cleared on detach, and skipped when mainActivity is null.
        mainActivity?.functionTitle = "成绩·学分·GPA"
    }

    override fun onDetach() {
        super.onDetach()
        mainActivity?.functionTitle = null
        reLoginListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses the exam arrangement list layout: a list, a floating button and a progress bar.
        _binding = FragmentExamArrangementListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The application is cast to MyApp to reach its Assistant; activity!! throws if the
        // fragment is not attached.
        app = activity!!.application as MyApp

        binding.list.layoutManager = LinearLayoutManager(context)
        adapter = ExamScoreRecyclerViewAdapter(this.context!!)
        binding.list.adapter = adapter

        // The request starts only when onAnimationEnd runs, not in onViewCreated itself.
        animationListener = object : AnimationListener {
            override fun onAnimationEnd() {
                loadScores()
            }

            override fun onAnimationStart() {

            }
        }

        // Does nothing until the scores have loaded. Minor courses stay out of the report, as its
        // own description says.
        binding.fab.setOnClickListener {
            val list = scores?.filter { it.isMajor } ?: return@setOnClickListener
            StatisticsStore.Gpa.view(it.context)
            AlertDialog.Builder(it.context).setMessage(GpaHelper.generateGpaReport(list))
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    private fun loadScores() {
        // Runs in GlobalScope, so it is not cancelled with the view; _binding?. makes the progress
        // bar steps do nothing if the view has gone by then.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                _binding?.progressBar?.visibility = View.VISIBLE
                val list = app.assistant.getExamScores()
                // Stored before the adapter update, so the button works as soon as results arrive.
                scores = list
                // A mutable copy goes to the adapter, and notifyDataSetChanged then redraws every
                // row.
                adapter.setItems(list.toMutableList())
                adapter.notifyDataSetChanged()
            } catch (e: UncheckedIOException) {
                // jsoup's unchecked I/O error is passed on as a new Exception with no message, not
                // as itself.
                reLoginListener?.onReLogin(Exception())
            } catch (e: IOException) {
                // Covers network failures and answers that Assistant's parse could not read, so
                // both lead to re-login.
                reLoginListener?.onReLogin(e)
            } catch (e: NeedLoginException) {
                reLoginListener?.onReLogin(e)
            } catch (e: TooFrequentException) {
                // Rate limiting goes to its own callback instead of re-login.
                reLoginListener?.onTooFrequent(e)
            } finally {
                // Hides the bar on success and after each caught failure; other exceptions also
                // pass through here before they escape.
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }
}
