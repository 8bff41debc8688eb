/*
 * Shows a timetable as one card per map key, each with a header and a stack of lesson cells.
 * Positions index the map's keys in its own iteration order, so the card order on screen follows
 * whatever order the supplied map yields. onBindViewHolder tints the header blue when its key
 * equals the given today string and grey otherwise, then passes a copy of that key's lessons to
 * drawLessons, which rebuilds the cells. Each cell's subject line depends on the global user's
 * type.
 */
package com.zenmevel.epraise.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.TimetableLesson;

import java.util.ArrayList;
import java.util.Map;

public class TimetableLessonAdapter extends RecyclerView.Adapter<TimetableLessonAdapter.ViewHolder> {

    /**
     * Keys serve both as header text and for the comparison with today; each value lists that
     * key's lessons in display order.
     */
    private final Map<String, ArrayList<TimetableLesson>> lessons;
    private final String today;

    public TimetableLessonAdapter(Map<String, ArrayList<TimetableLesson>> lessonsArray, String today) {
        lessons = lessonsArray;
        this.today = today;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView timetableHeaderTextView;
        private final LinearLayout timetableLessonsForDayLinearLayout;

        public ViewHolder(View v) {
            super(v);
            timetableHeaderTextView = v.findViewById(R.id.timetableHeader);
            timetableLessonsForDayLinearLayout = v.findViewById(R.id.timetableDetails);
        }
    }

    @NonNull
    @Override
    public TimetableLessonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timetable_list, parent, false);
        TimetableLessonAdapter.ViewHolder vh = new TimetableLessonAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final TimetableLessonAdapter.ViewHolder holder, int position) {
        // The key list is rebuilt on every bind and position p takes the p-th key, so the map's
        // order must stay stable between binds for a position to keep showing the same key.
        final ArrayList<String> lessonsKeySetArray = new ArrayList<>(lessons.keySet());

        Context context = holder.timetableLessonsForDayLinearLayout.getContext();

        holder.timetableHeaderTextView.setText(lessonsKeySetArray.get(position));
        Drawable bg = context.getResources().getDrawable(R.drawable.bg_white_rounded);
        // mutate gives this drawable its own state, so the color filter does not tint other views
        // loading the same resource; MULTIPLY over the white shape yields the tint color itself.
        bg.mutate().setColorFilter(ContextCompat.getColor(context, lessonsKeySetArray.get(position).equals(this.today) ? R.color.color_blue : R.color.color_grey), PorterDuff.Mode.MULTIPLY);
        holder.timetableHeaderTextView.setBackground(bg);

        ArrayList<TimetableLesson> lessonsArray = new ArrayList<TimetableLesson>(lessons.get(lessonsKeySetArray.get(position)));

        drawLessons(holder.timetableLessonsForDayLinearLayout, lessonsArray);
    }

    void drawLessons(LinearLayout timetableDetails, ArrayList<TimetableLesson> lessons) {
        // Recycled holders still hold the previous key's cells, so they are cleared first.
        timetableDetails.removeAllViews();

        for(int i = 0; i < lessons.size(); i++) {
            TimetableLesson item = lessons.get(i);

            RelativeLayout l = (RelativeLayout) LayoutInflater.from(timetableDetails.getContext()).inflate(R.layout.timetable_lesson_cell, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 8, 0, 8);
            l.setLayoutParams(params);

            // With no user the subject text is left as the layout supplies it. A teacher sees code
            // then subject; anyone else sees the subject, or the code when the subject is empty,
            // plus " - " and the teacher name if one is given, so code "X1", empty subject and
            // teacher T give "X1 - T".
            if(EpraiseApp.user != null) {
                if (EpraiseApp.user.type.equals("teacher")) {
                    ((TextView) l.findViewById(R.id.timetableSubject)).setText(item.code + " " + item.subject);
                } else {
                    String subjectText = item.subject.equals("") ? item.code : item.subject;
                    String teacherName = item.teacher_name.equals("") ? "" : " - " + item.teacher_name;
                    ((TextView) l.findViewById(R.id.timetableSubject)).setText(subjectText + teacherName);
                }
            }
            ((TextView) l.findViewById(R.id.timetableRoom)).setText(item.room);
            ((TextView) l.findViewById(R.id.timetableTime)).setText(item.start_time);

            timetableDetails.addView(l, i);
        }
    }

    @Override
    public int getItemCount() {
        return this.lessons.size();
    }
}
