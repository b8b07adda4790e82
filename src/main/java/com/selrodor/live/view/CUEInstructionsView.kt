/*
 * Shows the CUE instructions from the activity's CUEDataViewModel as a vertical list. When the
 * view is attached to a window, it finds the RecyclerView and starts observing the view model's
 * LiveData. It stops observing when detached. Each non-null CUEData replaces the adapter with one
 * built from the localized instructions. The context must be an AppCompatActivity, because it is
 * cast to one both to look up the view model and to act as lifecycle owner.
 */
package com.selrodor.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.IdRes
import com.selrodor.live.LayoutIds
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.content.HelpContent
import com.selrodor.live.viewmodel.CUEDataViewModel

class CUEInstructionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {

    /**
     * Assigned in onAttachedToWindow before the observer that uses it is registered.
     */
    private lateinit var list: RecyclerView

    private fun showInstructions(data: CUEData) {
        // A new adapter is built on every emission and replaces the previous one, rather than
        // updating it.
        val adapter = InstructionsAdapter(context, HelpContent.localizeInstructions(context, data.instructions))
        list.adapter = adapter
    }

    private fun getLiveData(): LiveData<CUEData> {
        // Scoped to the activity, so every call during the activity's life returns the same view
        // model and the same LiveData.
        return ViewModelProviders.of(context as AppCompatActivity)
                .get(CUEDataViewModel::class.java)
                .cueData
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        list = findViewById(IdRes.cue_instructions_list)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, /* reverseLayout = */ false)

        // The list must be set up first, because LiveData can deliver its current value as soon as
        // an observer is registered.
        LiveDataUtils.reObserve(getLiveData(), context as AppCompatActivity, cueDataObserver)
    }

    override fun onDetachedFromWindow() {
        // The same observer instance is removed, so a detached view stops receiving updates.
        getLiveData().removeObserver(cueDataObserver)
        super.onDetachedFromWindow()
    }

    private class InstructionsAdapter(context: Context,
                                      private val instructions: Array<CUEInstruction>)
        : RecyclerView.Adapter<InstructionsAdapter.InstructionViewHolder>() {

        inner class InstructionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val titleView: TextView = v.findViewById(IdRes.cue_li_instruction_title)
            val subtitleView: TextView = v.findViewById(IdRes.cue_li_instruction_subtitle)
            val imageView: ImageView = v.findViewById(IdRes.cue_li_instruction_image)
        }

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun getItemCount(): Int {
            return instructions.size
        }

        override fun onBindViewHolder(viewHolder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]
            viewHolder.titleView.text = instruction.title
            viewHolder.subtitleView.text = instruction.subtitle
            // The instruction's image value is used as a drawable resource id.
            viewHolder.imageView.setImageResource(instruction.image)
        }

        /**
         * RecyclerView passes the view type as the second argument. It is ignored here because
         * every row uses one layout.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): InstructionViewHolder {
            // The parent is passed for layout parameters, but RecyclerView attaches the row
            // itself.
            return InstructionViewHolder(inflater.inflate(LayoutIds.cue_li_instruction, viewGroup, /* attachToRoot= */false))
        }
    }

    /**
     * Initialised during construction, so it exists before onAttachedToWindow registers it. A null
     * value leaves the current list unchanged.
     */
    private val cueDataObserver = Observer<CUEData> { cueData ->
        if (cueData != null) {
            showInstructions(cueData)
        }
    }

    companion object
}
