/*
 * Shows a semester's course timetable one week at a time and lets the user switch weeks and
 * semesters. When the view is created, a previously saved table is loaded. The current week is
 * applied from local data first and then replaced by a fetched value. Choosing a semester from the
 * menu fetches its courses, saves them and re-renders the current week, and for the current
 * semester it offers export to the calendar. The network work runs in GlobalScope coroutines on
 * the main thread, which are not tied to the view, so most view access inside them goes through
 * the nullable binding.
 */
package com.lorrito.xiaoyadroid.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.assistants.education.models.Semester
import com.lorrito.xiaoyadroid.assistants.education.models.SemesterPeriod
import com.lorrito.xiaoyadroid.assistants.education.models.TableCourses
import com.lorrito.xiaoyadroid.databinding.FragmentTimetableBinding
import com.lorrito.xiaoyadroid.exceptions.NeedLoginException
import com.lorrito.xiaoyadroid.exceptions.TooFrequentException
import com.lorrito.xiaoyadroid.helpers.CalendarEventHelper
import com.lorrito.xiaoyadroid.helpers.ExceptionAlertHelper
import com.lorrito.xiaoyadroid.helpers.SemesterHelper
import com.lorrito.xiaoyadroid.helpers.TimetableHelper
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.UncheckedIOException

class TimetableFragment : Fragment(), StringListDialogFragment.OnSelectedListener {
    /**
     * Request code passed to requestPermissions for the calendar permissions, so the result
     * callback can tell this request apart.
     */
    val PERMISSION_REQUEST_CALENDAR = 1
    private var _binding: FragmentTimetableBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    val binding get() = _binding!!

    var listener: OnListFragmentInteractionListener? = null
    /**
     * Cached after the first successful fetch, and reused until it is empty again; its order
     * matches the rows of semesterDialog, so a dialog position indexes straight into it.
     */
    var semesters: MutableList<Semester>? = null
    lateinit var app: MyApp
    var tableCourses: TableCourses? = null
    private var semesterDialog: StringListDialogFragment? = null
    private var weekDialog: StringListDialogFragment? = null
    /**
     * 1-based week number; stays 0 until a local or fetched week is loaded, and in that case no
     * row of the week dialog is marked as current.
     */
    private var currentWeek = 0
    /**
     * Only when true does switchWeek write the week into the activity title.
     */
    var isActive = false
    var myActivity: Activity? = null

    private val timetableHelper = TimetableHelper()

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myActivity = activity
        // The host activity must implement the listener; any other host fails fast here rather
        // than later at a listener!! call.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        myActivity = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept for app.assistant, which fetches semesters and table courses.
        app = activity!!.application as MyApp
        _binding = FragmentTimetableBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.fab.setOnClickListener { _ ->
            if (tableCourses == null) return@setOnClickListener
            // A dialog fragment that is already added cannot be shown again, so repeated taps
            // while it is open are ignored.
            if (weekDialog != null && weekDialog!!.isAdded) {
                return@setOnClickListener
            }

            // weekDialog stays null until a table has been loaded, in which case nothing is shown.
            this.fragmentManager?.let {
                weekDialog?.show(it, "select_week")
            }
        }

        // Restores the table saved by onSelected, so the timetable appears without a network call.
        val table = timetableHelper.loadTable(myActivity);
        if (table != null) {
            tableCourses = table
            loadCurrentWeek()
            initWeekDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu before inflating, so the menu holds only the semester selector while
        // this fragment is shown.
        menu.clear()
        inflater.inflate(R.menu.select_semester_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.select_semester -> {
                loadSemesters()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadSemesters() {
        // Prevents opening a second copy while the semester dialog is on screen.
        if (semesterDialog?.isAdded == true) return
        // The host may redirect, for example to a login screen; when it returns true, nothing is
        // loaded here.
        if (listener!!.onNavigateToFragment(true, null)) return
        GlobalScope.launch(Dispatchers.Main) {
            // Only fetches when there is no cached list, so later menu taps reopen the dialog
            // immediately.
            if (semesters == null || semesters!!.isEmpty()) {
                try {
                    _binding?.timetableProgressBar?.visibility = View.VISIBLE
                    semesters = app.assistant.getSemesters().toMutableList()
                    semesterDialog =
                        StringListDialogFragment.newInstance(semesters!!.map { semester -> semester.name },
                            this@TimetableFragment)
                } catch (e: UncheckedIOException) {
                    // The jsoup exception is reported as a new plain Exception rather than passed
                    // on.
                    listener?.onReLogin(Exception())
                } catch (e: IOException) {
                    listener?.onReLogin(e)
                } catch (e: NeedLoginException) {
                    listener?.onReLogin(e)
                } catch (e: TooFrequentException) {
                    listener?.onTooFrequent(e)
                } finally {
                    // Runs on success and on every caught failure, so the spinner never stays
                    // visible.
                    _binding?.timetableProgressBar?.visibility = View.GONE
                }
            }

            // If the fetch failed, semesters and semesterDialog may still be null, and the ?.
            // calls below then do nothing.
            val indexedSemesters = semesters?.withIndex()
            var selectedIdx = -1

            // Marks the semester whose name equals the loaded table's semester. With no table or
            // no match, selectedIdx stays -1 and no row is preselected.
            indexedSemesters?.forEach { indexedSemester ->
                if (indexedSemester.value.name == tableCourses?.semester) {
                    selectedIdx = indexedSemester.index
                }
            }
            semesterDialog?.setSelectedItem(selectedIdx)
            semesterDialog?.show(childFragmentManager, "select_semester")
        }
    }

    fun loadCurrentWeekLocally() {
        // Uses only locally stored data, so a week can be shown before the network answer arrives.
        currentWeek = timetableHelper.loadCurrentWeekLocally(myActivity);
        initWeekDialog()
        switchWeek(currentWeek)
    }

    private fun switchWeek(rawWeek: Int) {
        // The helper maps a raw week number into its valid range before rendering.
        val week = timetableHelper.normalizeWeek(rawWeek);

        if (myActivity != null && tableCourses != null) {
            // Builds the course items for that single week from the full table.
            val courses = timetableHelper.parseTable(myActivity!!, tableCourses!!.table, week);

            _binding?.timetable?.items = courses
            _binding?.timetable?.invalidate()
            if (isActive) {
                myActivity?.title = "第${week}周"
            }
            // Dialog rows are 0-based while weeks are 1-based: week 3 selects row 2.
            weekDialog?.setSelectedItem(week - 1)
        }
    }

    internal fun loadCurrentWeek() {
        // Renders the locally known week at once; the coroutine below may then replace it.
        loadCurrentWeekLocally()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // A null result keeps the locally loaded week instead of clearing it.
                currentWeek = TimetableHelper.fetchWeek(myActivity) ?: currentWeek
                initWeekDialog()
                switchWeek(currentWeek)
            } catch (e: UncheckedIOException) {
                // Network failures only show an alert, and the locally loaded week stays in place.
                ExceptionAlertHelper.alert(context,
                    e,
                    getString(R.string.load_current_week), {})
            } catch (e: IOException) {
                ExceptionAlertHelper.alert(context,
                    e,
                    getString(R.string.load_current_week), {})
            }
        }
    }

    private fun initWeekDialog() {
        // One row per week, labelled 1 to getWeekCount(), and the row equal to currentWeek gets
        // the current marker. With 20 weeks and currentWeek 3, the third row is marked. The dialog
        // is rebuilt on each call, so the marker follows currentWeek.
        weekDialog =
            StringListDialogFragment.newInstance(List(timetableHelper.getWeekCount()) { i -> "第${i + 1}周${if (currentWeek == i + 1) " (当前)" else ""}" },
                object : StringListDialogFragment.OnSelectedListener {
                    override fun onSelected(position: Int) {
                        // Converts the 0-based row back to a 1-based week.
                        switchWeek(position + 1)
                    }
                })
    }

    interface OnListFragmentInteractionListener {
        /**
         * Returning true tells loadSemesters the host has taken over and the fragment should stop.
         */
        fun onNavigateToFragment(isNeedLogin: Boolean, fragment: Fragment?): Boolean
        fun onReLogin(e: Exception)
        fun onTooFrequent(e: Exception)
    }

    internal fun requestCalendarPermission() {
        // If the user declined before, an indefinite Snackbar asks for consent first, and its OK
        // action makes the actual request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                myActivity!!,
                Manifest.permission.WRITE_CALENDAR)) {
            Snackbar.make(binding.timetable,
                R.string.request_calendar_permission,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, View.OnClickListener {
                    ActivityCompat.requestPermissions(
                        myActivity!!,
                        arrayOf(
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR
                        ),
                        PERMISSION_REQUEST_CALENDAR
                    )
                })
                .show()
        } else {
            val snackbar = Snackbar.make(binding.timetable,
                R.string.request_calendar_permission,
                Snackbar.LENGTH_SHORT)
            // On a first request, or after the user chose not to be asked again, the system
            // request is made directly.
            ActivityCompat.requestPermissions(
                myActivity!!,
                arrayOf(
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CALENDAR
                ),
                PERMISSION_REQUEST_CALENDAR
            )
        }
    }

    /**
     * Called by semesterDialog with the row the user chose.
     */
    override fun onSelected(position: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                binding.timetableProgressBar.visibility = View.VISIBLE
                val currentSemesterInfo = SemesterHelper.getCurrentSemesterInfo()
                // position indexes semesters because the dialog rows were built from that same
                // list in order.
                val selectedSemester = semesters!![position]
                tableCourses = app.assistant.getTableCourses(selectedSemester)
                // The user may have left the screen while the table was being fetched
                if (_binding == null) return@launch

                // Save Table
                timetableHelper.parseTable(myActivity!!, tableCourses!!.table, 1)
                // Persists the new table, so onViewCreated restores it on the next launch.
                timetableHelper.saveTable(myActivity, tableCourses!!)
                // Re-resolves the current week, rebuilds the week dialog and re-renders with the
                // new table.
                loadCurrentWeek()

                val notice = Snackbar.make(binding.timetable,
                    R.string.notice_after_sync_timetable,
                    Snackbar.LENGTH_INDEFINITE)
                notice.setAction(
                    R.string.ok,
                    View.OnClickListener {
                        notice.dismiss()
                    })
                notice.show()

                // Export is offered only for the current semester, recognised either by its period
                // or by a name equal to the current-semester info.
                if (selectedSemester.period == SemesterPeriod.CurrentSemester
                    || selectedSemester.name == currentSemesterInfo.name) {

                    fun export(weeks: Int? = null) {
                        // Without calendar permission, this call only requests it and exports
                        // nothing; the user has to pick the semester again after granting it.
                        if (!CalendarEventHelper.checkPermission(myActivity!!)) {
                            requestCalendarPermission()
                        } else {
                            timetableHelper.exportToCalendar(myActivity!!,
                                tableCourses!!.table,
                                weeks)
                        }
                    }

                    AlertDialog.Builder(context).setTitle(R.string.do_you_want_to_export_calendar)
                        .setPositiveButton(R.string.export_1_week, { dialog, _ ->
                            run {
                                StatisticsStore.ExportToCalendar.export1Week(myActivity!!)
                                Snackbar.make(binding.timetable,
                                    R.string.start_export,
                                    Snackbar.LENGTH_SHORT).show()
                                // The one-week button passes 7 to export.
                                export(7)
                                dialog.dismiss()
                            }
                        })
                        .show()
                }

            } catch (e: NeedLoginException) {
                listener?.onReLogin(e)
            } catch (e: TooFrequentException) {
                listener?.onTooFrequent(e)
            } catch (e: UncheckedIOException) {
                listener?.onReLogin(Exception())
            } catch (e: IOException) {
                listener?.onReLogin(e)
            } finally {
                _binding?.timetableProgressBar?.visibility = View.GONE
            }
        }
    }

}
