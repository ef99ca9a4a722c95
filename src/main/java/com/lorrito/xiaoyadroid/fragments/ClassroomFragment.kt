/*
 * Shows the rooms of a building the user picks. Once the enter animation ends, the building list
 * is fetched and turned into a name-picker dialog. The floating button opens that dialog, and each
 * pick comes back through onSelected, which records it in statistics, sets the activity title and
 * loads that building's rooms into the list adapter. Both loads run as coroutines on the main
 * dispatcher, show the progress bar while they run, and pass network failures to the host's
 * OnReLoginListener.
 */
package com.lorrito.xiaoyadroid.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.adapters.ClassroomRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.classroom.ClassroomClient
import com.lorrito.xiaoyadroid.assistants.classroom.models.Building
import com.lorrito.xiaoyadroid.databinding.FragmentClassroomListBinding
import com.lorrito.xiaoyadroid.fragments.base.AnimationObservableFragment
import com.lorrito.xiaoyadroid.listeners.OnReLoginListener
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.UncheckedIOException

class ClassroomFragment
    : AnimationObservableFragment(), StringListDialogFragment.OnSelectedListener {

    private var _binding: FragmentClassroomListBinding? = null
    // Valid only between onCreateView and onDestroyView; outside that window this throws, so the
    // coroutines read _binding with safe calls instead.
    private val binding get() = _binding!!

    private lateinit var app: MyApp
    private lateinit var adapter: ClassroomRecyclerViewAdapter
    // onSelected indexes this list; it is set before the dialog is created, so a pick can only
    // arrive once it holds data.
    private lateinit var buildings : List<Building>
    private var reLoginListener: OnReLoginListener? = null
    // Stays null until a building load succeeds, so tapping the button before then does nothing.
    private var buildingDialog: StringListDialogFragment? = null

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnReLoginListener, or attaching fails with a
        // RuntimeException.
        if (context is OnReLoginListener) {
            reLoginListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the building name that onSelected placed in the title.
        mainActivity?.functionTitle = null
        reLoginListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentClassroomListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        app = activity!!.application as MyApp

        // Set the adapter
        val layoutManager = LinearLayoutManager(context)
        binding.list.layoutManager = layoutManager
        adapter = ClassroomRecyclerViewAdapter(context!!)
        binding.list.adapter = adapter
        val dividerItemDecoration = DividerItemDecoration(
            binding.list.context,
            layoutManager.orientation,
        )
        binding.list.addItemDecoration(dividerItemDecoration)

        // Buildings are fetched only after the enter animation finishes, not directly in
        // onViewCreated.
        animationListener = object : AnimationListener {
            override fun onAnimationStart() {}
            override fun onAnimationEnd() {
                loadBuildings()
            }
        }

        binding.fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                buildingDialog?.let {
                    // Guards against showing the same dialog instance twice on repeated taps.
                    if (!it.isAdded) {
                        it.show(childFragmentManager, "select_building")
                    }
                }
            }
        })
    }

    private fun loadBuildings() {
        GlobalScope.launch(Dispatchers.Main) {
            _binding?.progressBar?.visibility = View.VISIBLE
            try {
                buildings = ClassroomClient.getBuildings().toMutableList()
                val names = buildings.map { it.name }

                buildingDialog = StringListDialogFragment.newInstance(names, this@ClassroomFragment)
                buildingDialog!!.setSelectedItem(0, true)
            } catch (e: UncheckedIOException) {
                reLoginListener?.onNetworkError(Exception())
            } catch (e: IOException) {
                reLoginListener?.onNetworkError(e)
            } finally {
                // Runs on success and failure alike; the safe calls cover a view destroyed while
                // the request was running.
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    override fun onSelected(position: Int) {
        // Positions follow the order of the names given to the dialog, so position 2 selects the
        // third Building.
        loadRooms(buildings[position])
        mainActivity?.functionTitle = buildings[position].name
    }

    private fun loadRooms(building: Building) {
        context?.let {
            StatisticsStore.Classroom.building(it, building.name)
        }

        GlobalScope.launch(Dispatchers.Main) {
            _binding?.progressBar?.visibility = View.VISIBLE
            try {
                val rooms = ClassroomClient.getRooms(building).toMutableList()
                // Replaces the whole item list, then redraws every row.
                adapter.setItems(rooms)
                adapter.notifyDataSetChanged()
            } catch (e: UncheckedIOException) {
                reLoginListener?.onNetworkError(Exception())
            } catch (e: IOException) {
                reLoginListener?.onNetworkError(e)
            } finally {
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }
}
