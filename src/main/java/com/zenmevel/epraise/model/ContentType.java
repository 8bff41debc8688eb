/*
 * Lists the kinds of content the app shows and maps each kind to the name of the activity or
 * fragment that displays it. Names are returned as plain strings, and null means no mapping, so
 * callers must handle null.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;

public enum ContentType {

    profileData, // 0
    demerits, // 1
    interventions, // 2
    points, // 3
    demeritsSummary, // 4
    interventionsSummary, // 5
    pointsSummary, // 6
    addPointCode, // 7
    attendance, // 8
    attendanceSummary, // 9
    leaderboardStudents, // 10
    liveStreamItems, // 11
    shopItems, // 12
    drawItems, // 13
    charitableCauses, // 14
    purchases, // 15
    timetableLessons, // 16
    classes, // 17
    tutorGroups, // 18
    parentsEvenings, // 19
    parentsEveningAppointments, // 20
    badges, // 21
    accolades, // 22
    achievements, // 23
    milestones, // 24
    classnotes, // 25
    activities, // 26
    activitySessions, // 27
    activitySignups, // 28
    settings, // 29
    schoolInformation, // 30
    conversation, // 31
    conversations, // 32
    conversationsCompleted, // 33
    conversationsArchived, // 34
    messengerParentLimits, // 35
    messengerCategories, // 36
    teachers, // 37
    search, // 38
    studentsTeachers, // 39
    students, // 40
    parents, // 41
    recipientGroups, // 42
    form, // 43
    documents, // 44
    subjectsWithAssessmentMarks, // 45
    assessmentMarks, // 46
    classnoteAttachments, // 47
    /**
     * Constants keep the order of the numbers noted beside them; inserting one in the middle
     * shifts ordinal() for every later constant.
     */
    incidentReport,
    unknown;

    /**
     * Returns the activity name for this content type, or null for types with no activity of their
     * own, such as profileData, classes or conversation.
     */
    public String getContentTypeActivity() {

        switch ( this ) {

            case demerits:
            case interventions:
            case points:
            case demeritsSummary:
            case pointsSummary:
            case attendance:
            case attendanceSummary:
            case leaderboardStudents:
            case liveStreamItems:
            case purchases:
            case activitySessions:
            case documents:
            case subjectsWithAssessmentMarks:
            case assessmentMarks:
            case classnoteAttachments:
                return "ListSummaryActivity";

            case addPointCode:
                return "AddPointCodeActivity";

            case shopItems:
            case drawItems:
            case charitableCauses:
            case activities:
            case schoolInformation:
                return "ItemsActivity";

            case timetableLessons:
            case classnotes:

                // Reads the shared EpraiseApp.user: only a parent user gets FragmentHolderActivity
                // for timetable and classnotes, and any other user type gets null.
                if ( EpraiseApp.user.type.equals("parent")) return "FragmentHolderActivity";
                return null;

            case badges:
            case accolades:
            case achievements:
            case milestones:

                return "BadgesActivity";

            case parentsEvenings:

                return "ParentsEveningActivity";

            case parentsEveningAppointments:

                return "ParentsEveningAppointmentActivity";

            case settings:

                return "SettingsActivity";

            case search:

                return "SearchActivity";

            case incidentReport:

                return "IncidentReportActivity";

        }

        // Reached by every constant without a case, including unknown.
        return null;
    }

    /**
     * Returns the fragment name, or null for every type not listed. timetableLessons and
     * classnotes both have fragments here, matching their FragmentHolderActivity mapping above.
     */
    public String getContentTypeFragment() {

        switch ( this ) {

            case classnotes:

                return "Planner";

            case timetableLessons: return "Timetable";
            case classes:
            case tutorGroups:
            case activitySignups: return "Groups";
            case conversation: return "Messages";

        }

        return null;
    }

}
