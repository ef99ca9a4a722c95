/*
 * Shows a list of function entries drawn from the shared FunctionData.functions list, where entry
 * 0 is a login status row and the rest open feature screens. onAttach registers the fragment with
 * the app's assistant and requires the host activity to implement
 * OnListFragmentInteractionListener. onViewCreated builds the adapter, then calls initUI to fill
 * the list and wire clicks, then setStatus to rewrite entry 0 from the assistant's login state.
 * onLoginStatusChanged repeats both steps when the state changes. Clicks either ask the host to
 * show a fragment or start a Flutter activity after setting app.route.
 */
package com.lorrito.xiaoyadroid.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrito.xiaoyadroid.MyApp
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.adapters.FunctionRecyclerViewAdapter
import com.lorrito.xiaoyadroid.assistants.education.Assistant
import com.lorrito.xiaoyadroid.data.FunctionData
import com.lorrito.xiaoyadroid.data.FunctionData.Type
import com.lorrito.xiaoyadroid.databinding.FragmentFunctionListBinding
import com.lorrito.xiaoyadroid.helpers.FlavorEnv
import com.lorrito.xiaoyadroid.helpers.NetworkCheckHelper
import com.lorrito.xiaoyadroid.stores.PreferenceStore
import com.lorrito.xiaoyadroid.stores.RawResLoader
import com.lorrito.xiaoyadroid.stores.StatisticsStore
import io.flutter.embedding.android.FlutterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */
class FunctionFragment : Fragment(), Assistant.AssistantListener {
    /**
     * Callback the host activity must provide; onAttach throws if it is missing. The Boolean it
     * returns is ignored everywhere in this fragment.
     */
    interface OnListFragmentInteractionListener {
        fun onNavigateToFragment(isNeedLogin: Boolean,
                                 fragment: Fragment?
        ): Boolean
    }

    /**
     * Set in onAttach and cleared in onDetach, so clicks after detach reach no host.
     */
    private var listener: OnListFragmentInteractionListener? = null
    private var _binding: FragmentFunctionListBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Created in onViewCreated. initUI dereferences it with !!, so initUI must not run before
     * onViewCreated.
     */
    private var adapter: FunctionRecyclerViewAdapter? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold the destroyed view tree.
        _binding = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentFunctionListBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * Rewrites the shared entry 0 in place and then refreshes that row. The adapter's list is
     * built by filtering FunctionData.functions, which keeps the same objects, so editing the
     * model here changes the row the adapter draws.
     */
    private fun setStatus() {
        GlobalScope.launch(Dispatchers.Main) {
            (activity?.application as MyApp?)?.let {
                // Assumes FunctionData.functions is non-empty and that index 0 is the status row.
                val model = FunctionData.functions[0]
                when (it.assistant.loginState) {
                    Assistant.LoginState.LOGIN -> try {
                        // A null name is turned into an exception, so a missing name and a failed
                        // fetch both take the catch path.
                        val message = it.assistant.fetchStudentDetails()?.name ?: throw Exception()
                        model.type = Type.LOGOUT
                        model.title = message
                        model.description = ""
                        model.showArrow = false

                    } catch (e: Exception) {
                        // On failure the assistant is reset and setStatus runs again, reading
                        // whatever login state the reset leaves.
                        it.assistant.reset()
                        setStatus()
                    }
                    Assistant.LoginState.LOGOUT -> {
                        model.type = Type.LOGIN
                        model.title = getString(R.string.function_status_login)
                        model.description = getString(R.string.function_status_login_description)
                        model.showArrow = true
                    }
                    Assistant.LoginState.LOGINING -> {
                        model.type = Type.LOGINING
                        model.title = getString(R.string.function_status_logining)
                        model.description = getString(R.string.function_status_logining_description)
                        model.showArrow = false
                    }
                }
                // The item position is passed through the adapter's absolutePosition before the
                // change is reported.
                adapter?.run { notifyItemChanged(absolutePosition(0)) }
            }
        }
    }

    /**
     * Fills the adapter and installs the click handler. force defaults to true.
     * onLoginStatusChanged passes false, so a list that is already full is not rebuilt.
     */
    private fun initUI(force: Boolean = true) {
        // avoid double UI
        if (adapter!!.items.size > 1 && !force)
            return

        (activity?.application as MyApp?)?.let { app ->
            val functions = if (PreferenceStore.getEverLoggedIn(activity)) {
                FunctionData.functions.filter {
                    // Drops an entry only when it is marked debug and the build is not internal,
                    // so debug entries appear only in internal builds.
                    !(!FlavorEnv.isInternal() && it.debug)
                }
            } else {
                // A user who has never logged in sees only entry 0, the status row.
                FunctionData.functions.filterIndexed { index, _ -> index == 0 }
            }.toMutableList()

            GlobalScope.launch(Dispatchers.Main) {
                adapter!!.run {
                    setItems(functions)
                    this.setOnClick { _, position ->
                        val model = functions[position]
                        // Only feature entries are recorded as page views. The three login-state
                        // rows are never counted.
                        if (model.type != Type.LOGIN && model.type != Type.LOGOUT && model.type != Type.LOGINING)
                            context?.run { StatisticsStore.Page.view(this, model.title) }
                        when (model.type) {
                            // The login row passes a null fragment, leaving the host to decide
                            // what to show.
                            Type.LOGIN -> listener?.onNavigateToFragment(model.isNeedLogin, null)
                            Type.EXAM_ARRANGEMENT -> listener?.onNavigateToFragment(model.isNeedLogin, ExamArrangementFragment())
                            Type.EXAM_SCORE -> listener?.onNavigateToFragment(model.isNeedLogin, ExamScoreFragment())
                            Type.ACTIVITY -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.activity_url), "活动")
                            )
                            Type.SCHOOL_CALENDAR -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.school_calendar_url), "查看校历")
                            )
                            Type.SCHOOL_MAP -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.school_map_url), "校园平面图")
                            )
                            Type.PHONE_BOOK -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.phone_book_url), "师大电话本")
                            )
                            Type.LIBRARY_BOOK -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.library_book_url), "馆藏查询", true)
                            )
                            Type.BORROW_BOOK -> listener?.onNavigateToFragment(
                                model.isNeedLogin,
                                BrowserFragment.newInstance(getString(R.string.library_borrow_url), "借阅查询", true)
                            )
                            Type.CLASSROOM -> {
                                listener?.onNavigateToFragment(
                                    model.isNeedLogin,
                                    ClassroomFragment()
                                )
                            }
                            Type.NOTICE -> {
                                listener?.onNavigateToFragment(
                                    model.isNeedLogin,
                                    NoticeFragment()
                                )
                            }
                            Type.DEVELOPER -> {
                                listener?.onNavigateToFragment(
                                    model.isNeedLogin,
                                    BrowserFragment.newInstance(getString(R.string.about_us), "关于我们")
                                )
                            }
                            // Checks that the host can be reached before navigating. If it cannot,
                            // an alert reporting that there is no campus network is shown and
                            // nothing else happens.
                            Type.MOVIE -> GlobalScope.launch(Dispatchers.Main) {
                                if (!NetworkCheckHelper.tryConnect("http://532movie.bnu.edu.cn")) {
                                    context?.run {
                                        alert(R.string.network_error, R.string.no_campus_network) {
                                            positiveButton(R.string.ok) { }
                                        }.show()
                                    }
                                } else {
                                    context?.also { StatisticsStore.Movie.page(it) }
                                    // Falls back to an empty script when the fragment has no
                                    // context. The same fallback is used for SPORTS.
                                    val script = if (context != null) RawResLoader.load(context!!, "movie532") else ""
                                    listener?.onNavigateToFragment(
                                        model.isNeedLogin,
                                        BrowserFragment.newInstance(getString(R.string.movie_url), "532 Movie", true, script, R.menu.movie_menu)
                                    )
                                }
                            }
                            Type.SPORTS -> {
                                val script = if (context != null) RawResLoader.load(context!!, "sports") else ""
                                listener?.onNavigateToFragment(
                                    model.isNeedLogin,
                                    BrowserFragment.newInstance(getString(R.string.sports_url), "京师体育", true, script)
                                )
                            }
                            Type.COURSE_EVAL -> {
                                // app.route is written before the Flutter activity starts, so the
                                // cached "xiaoya" engine is launched with this route already in
                                // place. The other two Flutter entries follow the same pattern
                                // with their own routes.
                                app.route = "/course-eval"
                                // context!! throws if the click arrives while the fragment is
                                // detached.
                                startActivity(FlutterActivity.withCachedEngine("xiaoya").build(context!!))
                            }
                            Type.TREEHOLE -> {
                                app.route = "/tree-hole"
                                startActivity(FlutterActivity.withCachedEngine("xiaoya").build(context!!))
                            }
                            Type.REALNAME_TREEHOLE -> {
                                app.route = "/real-name-tree-hole"
                                startActivity(FlutterActivity.withCachedEngine("xiaoya").build(context!!))
                            }
                            else -> {
                            }
                        }
                    }
                    // Full refresh, because both the item set and the click handler have just been
                    // replaced.
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding.list) {
            layoutManager = LinearLayoutManager(this@FunctionFragment.context)
            // The adapter is stored in the fragment's field as well as assigned to the
            // RecyclerView, so initUI and setStatus can reach it later.
            adapter = FunctionRecyclerViewAdapter(this@FunctionFragment.context!!).also {
                this@FunctionFragment.adapter = it
            }
        }

        // The order matters: initUI populates the list, and setStatus then updates entry 0 and
        // notifies the adapter that now holds it.
        initUI()
        setStatus()
    }

    override fun onLoginStatusChanged(loginState: Assistant.LoginState) {
        if (loginState == Assistant.LoginState.LOGIN) {
            // Recording the login lets initUI include the feature entries. With force set to
            // false, the list is only rebuilt if it currently holds just the status row.
            PreferenceStore.setEverLoggedIn(activity, true)
            initUI(false)
        }
        setStatus()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the interface; any other context fails fast with a
        // RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnListFragmentInteractionListener"
            )
        }

        (activity!!.application as MyApp).assistant.setListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        // The assistant listener is cleared right after, so login changes no longer reach this
        // detached fragment.
        listener = null
        (activity!!.application as MyApp).assistant.setListener(null)
    }

}
