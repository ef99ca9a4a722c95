/*
 * Shows the app's notices as formatted text and sets the host activity's function title while
 * attached. Once the view exists, a main-thread coroutine loads the notices from NoticeStore,
 * joins their rich content into one HTML string and puts it in the text box. I/O failures are
 * reported through ExceptionAlertHelper.
 */
package com.lorrito.xiaoyadroid.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorrito.xiaoyadroid.R
import com.lorrito.xiaoyadroid.databinding.FragmentTextBoxBinding
import com.lorrito.xiaoyadroid.fragments.base.AnimationObservableFragment
import com.lorrito.xiaoyadroid.helpers.ExceptionAlertHelper
import com.lorrito.xiaoyadroid.stores.NoticeStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jsoup.UncheckedIOException

class NoticeFragment : AnimationObservableFragment() {
    private var _binding: FragmentTextBoxBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the loading code reads _binding directly
     * instead.
     */
    private val binding get() = _binding!!
    private var text: CharSequence = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTextBoxBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The title is set here and cleared in onDetach, so it follows the fragment's attachment.
        mainActivity?.functionTitle = getString(R.string.notice)
    }

    override fun onDetach() {
        super.onDetach()
        mainActivity?.functionTitle = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // GlobalScope is not tied to this fragment's lifecycle, so loading may finish after the
        // view is gone.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val noticeText = NoticeStore
                    .get(context!!)
                    .joinToString("<br>") { it.richContent }
                // the view may already be destroyed when loading finishes
                _binding?.textBox?.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(
                        noticeText,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                } else {
                    Html.fromHtml(noticeText)
                }

            } catch (e: UncheckedIOException) {
                ExceptionAlertHelper.alert(activity, e) { }
            } catch (e: IOException) {
                ExceptionAlertHelper.alert(activity, e) { }
            }
        }
    }

}
