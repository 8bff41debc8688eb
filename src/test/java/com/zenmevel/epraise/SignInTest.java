package com.zenmevel.epraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHost {

    @Test
    public void teacherLogsInWithUsernameAndPassword() {
        MainActivity main = signIn("Greenf", "jsmith", "teacher1", false);
        assertEquals("Mr Smith", main.getTitle().toString());
        assertEquals("teacher", EpraiseApp.user.type);
        assertEquals(100, EpraiseApp.user.teacher.quota);
    }

    @Test
    public void parentLogsInWithEmailThroughParentsSegment() {
        signIn("Greenf", "sarah.brown@example.com", "parent1", true);
        assertEquals("parent", EpraiseApp.user.type);
        assertEquals(2, EpraiseApp.user.parent.children.size());
        assertEquals("Daniel", EpraiseApp.user.parent.children.get(1).first_name);
    }

    @Test
    public void wrongPasswordIsRefusedWithServerMessage() {
        LoginActivity login = submitLogin("Greenf", "jsmith", "wrong", false);
        next(login, LoginActivity.class);
        assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
        assertNull(EpraiseApp.user);
    }
}
