/*
 * Renders a single-type list in the list_cell layout. The ContentType given at construction
 * decides how every element is cast and what fills each row's key data, title, subtitle and image.
 * The constructor pre-scans leaderboard students once to decide whether badge images are shown.
 * onBindViewHolder first resets the row's text and visibility, then turns indicators on by content
 * type, then fills the fields in one type-specific branch. getItemSubtitle builds a role-dependent
 * subtitle from the signed-in user in EpraiseApp, and clicks are forwarded with their adapter
 * position to an optional listener.
 */
package com.zenmevel.epraise.adapters;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.model.ActivitySession;
import com.zenmevel.epraise.model.AttendanceMark;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.Demerit;
import com.zenmevel.epraise.model.Document;
import com.zenmevel.epraise.model.File;
import com.zenmevel.epraise.model.ImageCache;
import com.zenmevel.epraise.model.ImageLoader;
import com.zenmevel.epraise.model.Intervention;
import com.zenmevel.epraise.model.LeaderboardStudent;
import com.zenmevel.epraise.model.LiveStreamItem;
import com.zenmevel.epraise.model.Mark;
import com.zenmevel.epraise.model.Point;
import com.zenmevel.epraise.model.Purchase;
import com.zenmevel.epraise.model.RecyclerViewClickListenerInterface;
import com.zenmevel.epraise.model.Subject;
import com.zenmevel.epraise.model.User;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * Every element must be the model class that matches contentType, because onBindViewHolder
     * casts by type without checking.
     */
    private final ArrayList items;
    private final ContentType contentType;
    /**
     * Set only in the constructor, for leaderboards where no student has a badge; it then hides
     * the key image and key data on every row.
     */
    private Boolean forceHideKeyImage = false;

    private final ImageLoader imageLoader = new ImageLoader();

    private RecyclerViewClickListenerInterface recyclerViewClickListenerInterface;

    public ListAdapter(ArrayList itemsArrayList, ContentType type) {

        items = itemsArrayList;
        contentType = type;

        // Scans up to the first non-empty badge; an empty list or all-empty badges leave
        // showBadges false, so forceHideKeyImage becomes true.
        if(contentType == ContentType.leaderboardStudents){
            Boolean showBadges = false;
            for(int i = 0; i < itemsArrayList.size(); i++){

                LeaderboardStudent s = (LeaderboardStudent)itemsArrayList.get(i);
                if(!s.badge.equals("")){
                    showBadges = true;
                    break;
                }
            }
            if(!showBadges) forceHideKeyImage = true;
        }
    }

    // Bind setter here
    public void SetOnItemClickListener(final RecyclerViewClickListenerInterface recyclerViewInterface) {
        this.recyclerViewClickListenerInterface = recyclerViewInterface;
    }

    @NonNull
    @Override
    public ListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_cell, viewGroup, false);

        // Gives each row full width with 8-pixel top and bottom margins, replacing the params the
        // layout was inflated with.
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(0,8,0,8);
        view.setLayoutParams(mLayoutParams);

        return new ListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Resets recycled rows so text, images and indicators from another element do not show
        // through; the steps below turn them back on by content type.
        viewHolder.keyDataTextView.setText("");
        viewHolder.positionIndicatorTextView.setText("");
        viewHolder.keyImageView.setVisibility(View.GONE);
        viewHolder.positionIndicatorTextView.setVisibility(View.GONE);
        viewHolder.detailAvailableIndicator.setVisibility(View.GONE);

        // Only these content types show the detail-available indicator; all others keep it hidden
        // after the reset above.
        if(contentType == ContentType.points || contentType == ContentType.interventions || contentType == ContentType.demerits || contentType == ContentType.subjectsWithAssessmentMarks || contentType == ContentType.assessmentMarks || contentType == ContentType.classnoteAttachments || contentType == ContentType.activitySessions){
            viewHolder.detailAvailableIndicator.setVisibility(View.VISIBLE);
        }

        // The key image is shown for live stream items and attachments, and for leaderboards only
        // when the user's school has milestones enabled; forceHideKeyImage overrides all three
        // cases.
        if(!forceHideKeyImage &&
                (contentType == ContentType.liveStreamItems ||
                        contentType == ContentType.classnoteAttachments ||
                        //show key icon for milestones
                        (contentType == ContentType.leaderboardStudents && EpraiseApp.user != null && EpraiseApp.user.school != null && EpraiseApp.user.school.enable_milestones))){
            viewHolder.keyImageView.setVisibility(View.VISIBLE);
        }
        // forceHideKeyImage can only be true for leaderboards, whose branch below sets no key data
        // text.
        if(forceHideKeyImage){
            viewHolder.keyDataTextView.setVisibility(View.GONE);
        }
        if(contentType == ContentType.leaderboardStudents){
            viewHolder.positionIndicatorTextView.setVisibility(View.VISIBLE);
        }

        if(contentType == ContentType.points){
            Point point = (Point)items.get(i);
            // Points show with a plus sign and demerits with a minus sign, e.g. value 5 gives "+5"
            // or "-5".
            viewHolder.keyDataTextView.setText("+" + point.value);
            viewHolder.titleTextView.setText(point.category);
            viewHolder.subtitleTextView.setText(getItemSubtitle(point.teacher_name, point.student_name, point.subject, point.claimed));

        }else if(contentType == ContentType.demerits){
            Demerit demerit = (Demerit)items.get(i);
            viewHolder.keyDataTextView.setText("-" + demerit.value);
            viewHolder.titleTextView.setText(demerit.category);
            viewHolder.subtitleTextView.setText(getItemSubtitle(demerit.teacher_name, demerit.student_name, demerit.subject, demerit.timestamp));

        }else if(contentType == ContentType.interventions){
            Intervention intervention = (Intervention)items.get(i);
            viewHolder.keyDataTextView.setText(Util.formatDate(intervention.date, "d MMM"));
            viewHolder.titleTextView.setText(intervention.title);
            viewHolder.subtitleTextView.setText(getItemSubtitle(intervention.teacher_name, intervention.student_name, intervention.subject, intervention.added));

        }else if(contentType == ContentType.attendance){
            AttendanceMark a = (AttendanceMark)items.get(i);
            viewHolder.keyDataTextView.setText(Util.formatDate(a.timestamp, "d MMM"));
            viewHolder.titleTextView.setText(a.description);
            viewHolder.subtitleTextView.setText(a.session);

        }else if(contentType == ContentType.liveStreamItems){
            LiveStreamItem item = (LiveStreamItem)items.get(i);
            viewHolder.titleTextView.setText(item.event);
            viewHolder.subtitleTextView.setText(Util.timeSince(item.timestamp, true));

            // Uses the cached bitmap when present, otherwise hands the URL to ImageLoader for this
            // view.
            Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(item.image);
            String url = item.image;

            if (bitmap != null) {
                viewHolder.keyImageView.setImageBitmap(bitmap);
            } else {
                imageLoader.getImage(url, viewHolder.keyImageView);
            }

        }else if(contentType == ContentType.leaderboardStudents){
            LeaderboardStudent student = (LeaderboardStudent)items.get(i);
            viewHolder.titleTextView.setText(student.firstName + " " + student.lastName + " (" + student.tutorGroup + ")");
            viewHolder.subtitleTextView.setText(student.displayTotal + "pp");

            //show badge icon for milestones
            if(EpraiseApp.user != null && EpraiseApp.user.school != null && EpraiseApp.user.school.enable_milestones && !forceHideKeyImage){
                Bitmap bitmap = ImageCache.getBitmapFromMemoryCache(student.badge);
                String url = student.badge;

                if (bitmap != null) {
                    viewHolder.keyImageView.setImageBitmap(bitmap);
                } else {
                    imageLoader.getImage(url, viewHolder.keyImageView);
                }
            }
            viewHolder.positionIndicatorTextView.setText(String.valueOf(student.rank));

        }else if(contentType == ContentType.purchases){
            Purchase purchase = (Purchase)items.get(i);
            viewHolder.keyDataTextView.setText(purchase.price + "pp");
            viewHolder.titleTextView.setText(purchase.title);

            // The verb depends on the purchase type: "DRAW" gives "Entered ", "DONATION" gives
            // "Donated " and anything else gives "Purchased ". The lowercased time since the
            // purchase date follows it.
            String purchaseTimeSince = purchase.type.equals("DRAW") ? "Entered " : (purchase.type.equals("DONATION") ? "Donated " : "Purchased ");
            purchaseTimeSince += Util.timeSince(Long.parseLong(String.valueOf(purchase.date)), true).toLowerCase();

            viewHolder.subtitleTextView.setText(purchaseTimeSince);

        }else if(contentType == ContentType.activitySessions){
            ActivitySession session = (ActivitySession)items.get(i);
            viewHolder.keyDataTextView.setText(Util.formatDate(session.start_time, "d MMM"));

            // Fixtures show the opponent with the home/away value capitalised, e.g. "home" becomes
            // "(Home)"; substring needs a non-empty fixture_home_away whenever fixture_vs is set.
            // Sessions that are not fixtures use their title.
            String fixtureTitle = !session.fixture_vs.equals("") ? session.fixture_vs + " ("+ session.fixture_home_away.substring(0,1).toUpperCase() + session.fixture_home_away.substring(1)+")" : session.title;
            viewHolder.titleTextView.setText(fixtureTitle);

            // A teamsheet note replaces the default time range, which is shown as start and end in
            // H:mm, e.g. "9:00 - 10:30".
            if(!session.on_teamsheet.equals("")) {
                viewHolder.subtitleTextView.setText(session.on_teamsheet);
            }else{
                String sessionSubtitle = Util.formatDate(session.start_time, "H:mm") + " - " + Util.formatDate(session.end_time, "H:mm");
                viewHolder.subtitleTextView.setText(sessionSubtitle);
            }

        }else if(contentType == ContentType.documents){
            Document document = (Document)items.get(i);
            viewHolder.keyDataTextView.setText(Util.formatDate(document.getAvailable_from(), "d MMM"));
            viewHolder.titleTextView.setText(document.getName());

            // The subtitle gives the day difference to the available_to time from
            // Util.getTimeDifferenceDays.
            String documentSubtitle = "Expires " + Util.getTimeDifferenceDays(Long.valueOf(document.getAvailable_to()), false);
            viewHolder.subtitleTextView.setText(documentSubtitle);

        }else if(contentType == ContentType.classnoteAttachments){
            File file = (File)items.get(i);
            viewHolder.titleTextView.setText(file.getName());

            // Joins the day difference since the file was added and its size in KB with a bar
            // separator.
            String fileSubtitle = "Added " + Util.getTimeDifferenceDays(Long.valueOf(file.getAdded()), false) + " | " + file.getSize() + " KB";
            viewHolder.subtitleTextView.setText(fileSubtitle);

            // The file type icon comes from the file itself, using the image view's context.
            viewHolder.keyImageView.setImageDrawable(file.getFileTypeImage(viewHolder.keyImageView.getContext()));

        }else if(contentType == ContentType.subjectsWithAssessmentMarks){
            Subject subject = (Subject)items.get(i);
            viewHolder.keyDataTextView.setText(String.valueOf(subject.markCount));

            // An empty subject name shows "Not set" instead of a blank title.
            if(!subject.subject.equals("")){
                viewHolder.titleTextView.setText(subject.subject);
            }else{
                viewHolder.titleTextView.setText("Not set");
            }

            viewHolder.subtitleTextView.setText(Util.formatDate(subject.lastUpdated, "dd MMMM yyyy"));

        }else if(contentType == ContentType.assessmentMarks){
            Mark mark = (Mark)items.get(i);
            viewHolder.keyDataTextView.setText(mark.mark);
            viewHolder.titleTextView.setText(mark.name);
            viewHolder.subtitleTextView.setText(Util.formatDate(mark.lastUpdated, "dd MMMM yyyy"));
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds the subtitle for points, demerits and interventions. The signed-in user's role picks
     * one name: the teacher for students, the subject for parents and the student for teachers.
     * That name is followed by a comma and the time since timestamp, e.g. a student user with
     * teacherName T and a positive timestamp gets "T, " plus Util.timeSince. With no user, an
     * unknown role or an empty chosen name, only the time part is returned; a non-positive
     * timestamp adds no time part.
     */
    private String getItemSubtitle(String teacherName, String studentName, String subject, int timestamp){

        String text = "";
        User user = EpraiseApp.user;
        String timeSince;

        if(user != null){
            if(EpraiseApp.user.type.equals("student") && !teacherName.equals("")){
                text = teacherName;

            }else if(EpraiseApp.user.type.equals("parent") && !subject.equals("")){
                text = subject;

            }else if(EpraiseApp.user.type.equals("teacher") && !studentName.equals("")){
                text = studentName;
            }
        }

        if(!text.equals("")){
            text += ", ";
        }
        timeSince = timestamp > 0 ? Util.timeSince(timestamp, true) : "";

        return text + timeSince;
    }

    /**
     * Looks up the row's views once per holder and forwards clicks to the adapter's listener with
     * the holder's current adapter position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView keyDataTextView, titleTextView, subtitleTextView, positionIndicatorTextView;
        private final ImageView keyImageView, detailAvailableIndicator;

        public ViewHolder(View view) {
            super(view);

            keyDataTextView = view.findViewById(R.id.keyData);
            // Key data text is centred both horizontally and vertically in its box.
            keyDataTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            keyImageView = view.findViewById(R.id.keyImage);
            titleTextView = view.findViewById(R.id.listSummaryTitle);
            subtitleTextView = view.findViewById(R.id.subtitle);

            positionIndicatorTextView = view.findViewById(R.id.positionIndicator);
            detailAvailableIndicator = view.findViewById(R.id.detailAvailableIndicator);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(recyclerViewClickListenerInterface != null) {
                recyclerViewClickListenerInterface.onItemClick(v, getAdapterPosition());
            }
        }

    }

}
