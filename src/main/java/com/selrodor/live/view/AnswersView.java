/*
 * Shows four tappable trivia answer cards in a vertical list and recolors them as a question is
 * answered. A click on a card reports that card's index to an AnswerListener. setAnswers fills the
 * texts and restores normal colors and the enabled state. highlightSelected marks a pick and
 * disables every card, and showAnswerResult paints the right and wrong cards. The correct,
 * incorrect and selected colors are read from resources at construction, and the setters can
 * replace them.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.selrodor.live.ColorResources;
import com.selrodor.live.IdRes;
import com.selrodor.live.LayoutIds;

public class AnswersView extends LinearLayout {
  /**
   * Indexed 0 to 3 in the same order as answerTexts and the answer letters; each text view sits
   * inside the card at the same index.
   */
  private final CardView[] answerCards;
  private final TextView[] answerTexts;

  private int correctColor;
  private int incorrectColor;
  private int selectedColor;

  private AnswerListener listener;

  public AnswersView(Context context, AttributeSet attrs) {
    super(context, attrs);
    answerCards = new CardView[4];
    answerTexts = new TextView[4];
    initViews(context);
  }

  private void initViews(Context context) {
    setOrientation(VERTICAL);

    final LayoutInflater inflater = LayoutInflater.from(context);
    for (int i = 0; i < 4; i++) {
      View answerView = inflater.inflate(LayoutIds.cue_view_trivia_answer, this, false);
      addView(answerView);
      answerCards[i] = (CardView) answerView;
      // Copied into a final local so that each click handler reports its own card's index.
      final int index = i;
      answerView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicks made before a listener is set are ignored.
          if (listener != null) {
            listener.onAnswerSelected(index);
          }
        }
      });
      answerTexts[i] = answerView.findViewById(IdRes.cue_trivia_answer_text);
    }
    correctColor = context.getResources().getColor(ColorResources.trivia_correct_answer);
    incorrectColor = context.getResources().getColor(ColorResources.trivia_incorrect_answer);
    selectedColor = context.getResources().getColor(ColorResources.trivia_selected_answer);
  }

  public void showAnswerResult(int selectedIndex, int selectedCorrectIndex) {
    if (selectedIndex == selectedCorrectIndex) {
      answerCards[selectedCorrectIndex].setCardBackgroundColor(correctColor);
    } else {
      // A negative selectedIndex means no answer was picked, so only the correct card is colored;
      // for example (-1, 2) paints card 2 alone.
      if (selectedIndex >= 0) {
        answerCards[selectedIndex].setCardBackgroundColor(incorrectColor);
      }
      answerCards[selectedCorrectIndex].setCardBackgroundColor(correctColor);
    }
    // Resets the text color that highlightSelected applied.
    if (selectedIndex >= 0) {
      answerTexts[selectedIndex].setTextColor(
          getResources().getColor(ColorResources.trivia_normal_answer_text));
    }
  }

  public void highlightSelected(int selectedIndex) {
    answerCards[selectedIndex].setCardBackgroundColor(selectedColor);
    answerTexts[selectedIndex].setTextColor(
        getResources().getColor(ColorResources.trivia_selected_answer_text));
    // Only setAnswers enables the cards again, so this blocks further picks until the next
    // question.
    for (CardView answerCard : answerCards) {
      answerCard.setEnabled(false);
    }
  }

  public void setAnswers(String[] answers) {
    if (answers.length != 4) {
      throw new IllegalArgumentException("Answers count doesn't match");
    }
    for (int i = 0; i < answers.length; i++) {
      // Index 1 with "Paris" becomes "b. Paris"; the four-letter prefix string is why exactly four
      // answers are required.
      String answer = "abcd".charAt(i) + ". " + answers[i];
      answerTexts[i].setText(answer);
      answerCards[i].setEnabled(true);
      answerCards[i]
          .setCardBackgroundColor(getResources().getColor(ColorResources.trivia_normal_answer));
      answerTexts[i]
          .setTextColor(getResources().getColor(ColorResources.trivia_normal_answer_text));
    }
  }

  public void setCorrectColor(int correctColor) {
    this.correctColor = correctColor;
  }

  public void setIncorrectColor(int incorrectColor) {
    this.incorrectColor = incorrectColor;
  }

  public void setOnAnswerViewListener(AnswerListener listener) {
    this.listener = listener;
  }

  public void setSelectedColor(int selectedColor) {
    this.selectedColor = selectedColor;
  }

  public interface AnswerListener {
    void onAnswerSelected(int answerIndex);
  }
}
