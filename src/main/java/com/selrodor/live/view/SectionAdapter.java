/*
 * A RecyclerView adapter that lists fixed section titles with single choice. A row's text is
 * marked selected when its position matches selectedPosition, and tapping a row makes it the
 * selection. The selection starts at -1, so no row is selected until a tap or a
 * setSelectedPosition call.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.LayoutIds;

public final class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionHolder> {
  private final LayoutInflater inflater;
  private final String[] sections;
  private int selectedPosition;

  public SectionAdapter(Context context, String[] sections) {
    super();
    this.sections = sections;
    this.inflater = LayoutInflater.from(context);
    this.selectedPosition = -1;
  }

  private static final void onSectionClicked(SectionAdapter adapter, int position, View v) {
    adapter.setSelectedPosition(position);
  }

  @Override
  public final int getItemCount() {
    return this.sections.length;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for -1, so check getSelectedPosition before looking up
   * the selected section.
   */
  public final String getSection(int position) {
    return this.sections[position];
  }

  public final int getSelectedPosition() {
    return this.selectedPosition;
  }

  @Override
  public final void onBindViewHolder(SectionAdapter.SectionHolder holder, int position) {
    holder.getTextView().setText(this.sections[position]);
    holder.getTextView().setSelected(this.selectedPosition == position);
    // The listener captures the bound position; it stays correct because every selection change
    // rebinds all rows and the sections array is never replaced.
    holder.itemView.setOnClickListener(v -> onSectionClicked(this, position, v));
  }

  @Override
  public final SectionAdapter.SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = this.inflater.inflate(LayoutIds.cue_li_section, parent, false);
    return new SectionHolder(view);
  }

  public final void setSelectedPosition(int position) {
    this.selectedPosition = position;
    // Rebinds every row, so the previously selected row is cleared and the new one marked.
    notifyDataSetChanged();
  }

  public static final class SectionHolder extends RecyclerView.ViewHolder {
    private final TextView textView;

    public SectionHolder(View view) {
      super(view);
      // The row layout needs a TextView with the platform text1 id; otherwise this stays null and
      // binding fails.
      this.textView = view.findViewById(android.R.id.text1);
    }

    public final TextView getTextView() {
      return this.textView;
    }
  }
}
