package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;

import com.zenmevel.epraise.model.Activity;
import com.zenmevel.epraise.model.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The status pill and the children a parent may sign up, as model.Activity decides them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest extends AppHost {

    private static final int NOW = (int) (System.currentTimeMillis() / 1000);

    private static Activity activity(boolean pointGiven, boolean signedUp, int deadline, int places, int signups, String house, Integer... years) {
        return new Activity(1, "Club", "", "", "", "weekly", "Monday", "15:30", null, NOW, null, deadline, "", pointGiven,
                signedUp, true, true, 101, "", new ArrayList<>(Arrays.asList(years)), house, places, signups, 0, false, new ArrayList<>());
    }

    @Test
    public void statusPillTakesPointsThenSignupThenDeadlineThenPlaces() {
        assertEquals("Points awarded", activity(true, true, NOW - 60, 1, 1, "").getStatus().label);
        assertEquals("Signed up", activity(false, true, NOW - 60, 1, 1, "").getStatus().label);
        assertEquals("Closed", activity(false, false, NOW - 60, 1, 1, "").getStatus().label);
        assertEquals("Full", activity(false, false, NOW + 60, 1, 1, "").getStatus().label);
        assertEquals("Open", activity(false, false, 0, 0, 5, "").getStatus().label);
        Activity childSignedUp = activity(false, false, 0, 0, 1, "");
        childSignedUp.signed_up_students.add(204);
        assertEquals("Signed up", childSignedUp.getStatus().label);
    }

    @Test
    public void eligibleChildrenMatchYearsAndHouseWhereSet() {
        Student amy = new Student(201, "Amy", "Brown", 7, "7A", "Oak", "F", 0, 0, 0, 0, 0, 0, 0);
        Student daniel = new Student(204, "Daniel", "Brown", 8, "8B", "Ash", "M", 0, 0, 0, 0, 0, 0, 0);
        ArrayList<Student> children = new ArrayList<>(List.of(amy, daniel));
        assertEquals(List.of(amy, daniel), activity(false, false, 0, 0, 0, "").getEligibleStudents(children));
        assertEquals(List.of(daniel), activity(false, false, 0, 0, 0, "", 8, 9).getEligibleStudents(children));
        assertEquals(List.of(amy), activity(false, false, 0, 0, 0, "Oak", 7, 8).getEligibleStudents(children));
        assertEquals(List.of(), activity(false, false, 0, 0, 0, "Ash", 7).getEligibleStudents(children));
    }
}
