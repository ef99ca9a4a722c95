/*
 * Shows the exam arrangement for one exam round, picked from a list of rounds. The host must
 * implement OnReLoginListener, and onAttach enforces this. After the entry animation ends,
 * loadExamRounds fetches the rounds and finds the one that matches the student's current school
 * year and semester. It then builds a StringListDialogFragment of round names and marks that round
 * as selected. The floating button reopens the dialog, and onSelected loads the chosen round into
 * the RecyclerView adapter and sets the screen title. Fetch errors from either load go to the
 * listener, either to log in again or to report too-frequent requests.
 */
package com.lorrito.xiaoyadroid.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.adapters.ExamArrangementRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.education.models.ExamRound
import com.lorrito.xiaoyadroid.databinding.FragmentExamArrangementListBinding
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import com.lorrito.xiaoyadroid.fragments.base.AnimationObservableFragment
import com.lorrito.xiaoyadroid.listeners.OnReLoginListener
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.UncheckedIOException

/**
 * A fragment showing the exam arrangement of a selected exam round.
 * Activities containing this fragment MUST implement the
 * [OnReLoginListener] interface.
 */
class ExamArrangementFragment : AnimationObservableFragment(), StringListDialogFragment.OnSelectedListener {

    /**
     * Holds a value only between onCreateView and onDestroyView, and the binding getter throws
     * outside that window, so the coroutines below go through _binding with safe calls.
     */
    private var _binding: FragmentExamArrangementListBinding? = null
    private val binding get() = _binding!!
    private lateinit var app: MyApp
    private var reLoginListener: OnReLoginListener? = null

    private lateinit var adapter: ExamArrangementRecyclerViewAdapter
    /**
     * Filled by loadExamRounds, and onSelected indexes into it by the dialog position, so its
     * order must match the names given to the dialog.
     */
    private lateinit var rounds: MutableList<ExamRound>

    /**
     * Stays null until the rounds load, so the button does nothing before then.
     */
    private var roundDialog: StringListDialogFragment? = null

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnReLoginListener) {
            reLoginListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the title that onSelected set.
        mainActivity?.functionTitle = null
        reLoginListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentExamArrangementListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        app = activity!!.application as MyApp

        binding.list.layoutManager = LinearLayoutManager(context)
        adapter = ExamArrangementRecyclerViewAdapter(this.context!!)
        binding.list.adapter = adapter

        // Loading waits until the entry animation has finished, not until the view is created.
        animationListener = object : AnimationListener {
            override fun onAnimationEnd() {
                loadExamRounds()
            }

            override fun onAnimationStart() {

            }
        }

        binding.fab.setOnClickListener {
            // The isAdded check keeps the same dialog instance from being shown a second time
            // while it is already open.
            if (roundDialog != null && !roundDialog!!.isAdded)
                roundDialog!!.show(childFragmentManager, "select_semester")
        }
    }


    private fun loadExamRounds() {
        // GlobalScope is not tied to this fragment's lifecycle, so the view may already be
        // destroyed when a call returns, and the _binding?. calls then skip the UI updates.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                _binding?.progressBar?.visibility = View.VISIBLE
                rounds = app.assistant.getExamRounds().toMutableList()

                val year = app.assistant.fetchStudentInfo()?.schoolYear
                val semester = app.assistant.fetchStudentInfo()?.semester
                // Falls back to index 0 when the student info lacks a year or semester, or when no
                // round matches. For example, with rounds [(2022, 1), (2022, 2)] and a student in
                // year 2022, semester 2, the loop stops with current = 1.
                var current = 0
                if (year != null && semester != null) for (round in rounds) {
                    if (round.year == year && round.semester == semester) {
                        current = rounds.indexOf(round)
                        break
                    }
                }

                // The names are in the same order as rounds, so a selected position maps straight
                // back to its ExamRound.
                roundDialog = StringListDialogFragment.newInstance(rounds.map { it.name }, this@ExamArrangementFragment)
                roundDialog!!.setSelectedItem(current, true)

            } catch (e: UncheckedIOException) {
                // The jsoup exception is passed on as a new, empty Exception rather than as e.
                reLoginListener?.onReLogin(Exception())
            } catch (e: IOException) {
                reLoginListener?.onReLogin(e)
            } catch (e: NeedLoginException) {
                reLoginListener?.onReLogin(e)
            } catch (e: TooFrequentException) {
                reLoginListener?.onTooFrequent(e)
            } finally {
                // Runs on success and on every exception, caught or not, so the spinner never
                // stays visible.
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    override fun onSelected(position: Int) {
        loadExamArrangement(rounds[position])
        this.mainActivity?.functionTitle = rounds[position].name
    }

    private fun loadExamArrangement(round: ExamRound) {
        context?.let {
            // The round is recorded before the fetch starts, so it is counted even if the fetch
            // then fails.
            StatisticsStore.ExamArrangement.examRound(it, round.name)
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                _binding?.progressBar?.visibility = View.VISIBLE

                val list = app.assistant.getExamArrangement(round)

                // Replaces every item with a copy of the fetched list and redraws the whole list.
                adapter.setItems(list.toMutableList())
                adapter.notifyDataSetChanged()
            } catch (e: UncheckedIOException) {
                reLoginListener?.onReLogin(Exception())
            } catch (e: IOException) {
                reLoginListener?.onReLogin(e)
            } catch (e: NeedLoginException) {
                reLoginListener?.onReLogin(e)
            } catch (e: TooFrequentException) {
                reLoginListener?.onTooFrequent(e)
            } finally {
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }
}
