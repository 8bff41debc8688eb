/*
 * Builds the list rows for class notes, each with title, content, an optional due date,
 * attachment, upload and quiz buttons, and a status badge. getView fills the shared fields and
 * passes each optional part to its own setter, which shows or hides that part and attaches its
 * tap. The userType passed in decides what the buttons and status show, while the edit chevron is
 * checked against the logged-in EpraiseApp.user. Taps for upload, quiz and status call back into
 * the hosting StudentClassnotesFragment or its activity.
 */
package com.zenmevel.epraise.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.FileDownloadActivity;
import com.zenmevel.epraise.ListSummaryActivity;
import com.zenmevel.epraise.LoggedInActivity;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.fragments.StudentClassnotesFragment;
import com.zenmevel.epraise.model.Classnote;
import com.zenmevel.epraise.model.ContentType;
import com.zenmevel.epraise.model.OnlineSubmissionType;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class ClassnoteAdapter extends BaseAdapter {
    private ArrayList<Classnote> classnotes;
    private final StudentClassnotesFragment studentClassnotesFragment;
    private final String userType;
    /**
     * Id of the class's teacher, compared with the user's id to decide whether the edit chevron
     * appears.
     */
    private final int class_teacher;

    public ClassnoteAdapter(ArrayList<Classnote> classnotes, String userType, StudentClassnotesFragment studentClassnotesFragment, int class_teacher) {
        this.classnotes = classnotes;
        this.userType = userType;
        this.studentClassnotesFragment = studentClassnotesFragment;
        this.class_teacher = class_teacher;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so the caller must do that for the
     * rows to redraw.
     */
    public void setClassnotes(ArrayList<Classnote> classnotes) {
        this.classnotes = classnotes;
    }

    @Override
    public int getCount() {
        return classnotes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Classnote thisNote = classnotes.get(position);

        // Rows are reused through convertView, so every optional part below is set again on each
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.classnote_cell, parent, false);
        }

        TextView classnoteTitle = (TextView) convertView.findViewById(R.id.classnoteTitleTextView);
        TextView classnoteText = (TextView) convertView.findViewById(R.id.classnoteContentTextView);
        TextView classnoteDueDate = (TextView) convertView.findViewById(R.id.classnoteDueDateTextView);
        ImageView editClassnoteChevron = (ImageView) convertView.findViewById(R.id.editClassnoteChevron);
        LinearLayout classnoteAttachment = (LinearLayout) convertView.findViewById(R.id.fileAttachmentLinearLayout);
        LinearLayout classnoteUpload = (LinearLayout) convertView.findViewById(R.id.fileUploadLinearLayout);
        LinearLayout classnoteQuiz = (LinearLayout) convertView.findViewById(R.id.quizLinearLayout);
        TextView statusView = (TextView) convertView.findViewById(R.id.classnoteStatusTextView);

        classnoteTitle.setText(thisNote.getTitle());
        // Hidden first so a reused row does not keep the chevron of a note it showed before.
        editClassnoteChevron.setVisibility(View.GONE);

        // Teachers see the chevron when they hold the senior_leader permission, teach the class or
        // wrote the note; students see it only on notes whose student id matches their own.
        if ((EpraiseApp.user.type.equals("teacher") && (EpraiseApp.user.checkPermissions("senior_leader", "") || EpraiseApp.user.id == this.class_teacher || EpraiseApp.user.id == thisNote.teacher))
                || (EpraiseApp.user.type.equals("student") && EpraiseApp.user.id == thisNote.student)
        ) {
            editClassnoteChevron.setVisibility(View.VISIBLE);
        }


        classnoteText.setText(thisNote.content);

        // A due date of 0 means none; INVISIBLE keeps the row's layout space, unlike GONE.
        if (thisNote.due_date == 0) {
            classnoteDueDate.setVisibility(View.INVISIBLE);
        } else {
            classnoteDueDate.setVisibility(View.VISIBLE);
            classnoteDueDate.setText("Due " + Util.getTimeDifferenceDays(Long.parseLong(String.valueOf(thisNote.due_date)), false));
        }

        setClassnoteAttachment(classnoteAttachment, thisNote);

        setClassnoteUpload(classnoteUpload, thisNote);

        setClassnoteQuiz(classnoteQuiz, thisNote);

        setStatusView(statusView, thisNote);

        return convertView;
    }

    private void setClassnoteAttachment(LinearLayout classnoteAttachments, final Classnote thisNote) {
        // Hidden only when there is neither a single attachment id nor the attachments flag.
        if (thisNote.attachment == 0 && !thisNote.has_attachments) {
            classnoteAttachments.setVisibility(View.GONE);
        } else {
            classnoteAttachments.setVisibility(View.VISIBLE);
            classnoteAttachments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A positive id opens that one file for download; otherwise the note's id is
                    // sent to a list of its attachments.
                    if (thisNote.attachment > 0) {
                        Intent intent = new Intent(view.getContext(), FileDownloadActivity.class);
                        intent.putExtra("fileId", thisNote.attachment);
                        view.getContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(view.getContext(), ListSummaryActivity.class);

                        intent.putExtra("parentItemId", thisNote.id);
                        intent.putExtra("activeContentType", ContentType.classnoteAttachments);
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    private void setClassnoteUpload(LinearLayout classnoteUpload, final Classnote classnote) {
        // Upload appears only for students, on notes not yet handed in whose submission type is
        // file_upload.
        if (this.userType.equals("student") && !classnote.handed_in_status
                && classnote.online_submission_type.equals(OnlineSubmissionType.file_upload)) {
            classnoteUpload.setVisibility(View.VISIBLE);
            // The tap asks the hosting activity, which must be a LoggedInActivity, to offer
            // uploads for this note under "HOMEWORK_SUBMISSIONS"; the fragment must be attached,
            // or getActivity() returns null.
            classnoteUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoggedInActivity)studentClassnotesFragment.getActivity()).showUploadOptions("HOMEWORK_SUBMISSIONS", classnote.id, null);
                }
            });
        } else {
            classnoteUpload.setVisibility(View.GONE);
        }
    }


    private void setClassnoteQuiz(LinearLayout classnoteQuiz, final Classnote thisNote) {
        // Uses the same conditions as upload but for quiz notes, and also needs a positive
        // online_submission_id, which the tap passes to showForm together with the note id.
        if (this.userType.equals("student") && !thisNote.handed_in_status
                && thisNote.online_submission_type.equals(OnlineSubmissionType.quiz) && thisNote.online_submission_id > 0) {
            classnoteQuiz.setVisibility(View.VISIBLE);
            classnoteQuiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoggedInActivity)studentClassnotesFragment.getActivity()).showForm(thisNote.online_submission_id, thisNote.id);
                }
            });
        } else {
            classnoteQuiz.setVisibility(View.GONE);
        }
    }

    private void setStatusView(TextView statusView, final Classnote classnote) {
        // A reused row drops the tap of the note it showed before.
        statusView.setOnClickListener(null);
        if (this.userType.equals("teacher")) {
            statusView.setText(classnote.classnoteTypeAlias());
            statusView.setBackgroundResource(classnote.classnoteTypeButton());
        } else {
            // Handed in outranks done: handed_in true with complete false reads "Handed in" on the
            // hwdone background, and only notes with both false read "Not done".
            statusView.setText((classnote.handed_in_status) ? "Handed in" : (classnote.complete_status) ? "Done" : "Not done");
            statusView.setBackgroundResource((classnote.handed_in_status || classnote.complete_status) ? R.drawable.hwdone : R.drawable.hwnotdone);

            // Students can toggle the status only on notes with no online submission that are not
            // handed in; those get a fully opaque badge, while other notes are dimmed to alpha 127
            // and get no tap.
            if (this.userType.equals("student") && classnote.online_submission_type == OnlineSubmissionType.none
                    && !classnote.handed_in_status) {
                if (this.userType.equals("student")) {
                    // mutate() gives this view its own drawable state, so changing the alpha here
                    // does not affect other views that use the same background resource.
                    Drawable resource = statusView.getBackground().mutate();
                    resource.setAlpha(255);
                    statusView.setBackground(resource);

                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The note object itself is passed, so the fragment works on the same
                            // instance this row shows.
                            studentClassnotesFragment.changeHomeworkStatus(classnote);
                        }
                    });
                }
            } else {
                Drawable resource = statusView.getBackground().mutate();
                resource.setAlpha(127);
                statusView.setBackground(resource);
            }
        }
    }
}
