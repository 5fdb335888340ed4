/*
 * Exercises two parts of UserProfile. Equality compares uids without regard to case and ignores
 * the other constructor fields. isTourLeader reads the profile's threads map: the entry keyed by
 * the voyage id is itself a map, and the value stored there under that same voyage id decides the
 * role.
 */
package com.velbevik.view.fragment.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UserProfileTest {

    /**
     * Two profiles are the same user when their uids match, whatever the case.
     */
    @Test
    public void sameUidInAnotherCaseIsTheSameUser() {
        // The first three arguments differ between the two profiles, so only the uid, compared
        // without case, makes them equal; a different uid makes otherwise identical profiles
        // unequal.
        assertEquals(new UserProfile("A", "B", "ab", "UID-42", null), new UserProfile("C", "D", "cd", "uid-42", null));
        assertNotEquals(new UserProfile("A", "B", "ab", "uid-42", null), new UserProfile("A", "B", "ab", "uid-43", null));
    }

    /**
     * The voyage's wall entry (thread key = voyage id) holds 2 for a tour leader, 1 for others.
     */
    @Test
    public void tourLeaderHasTwoOnTheWallOfTheVoyage() {
        UserProfile profile = new UserProfile();
        profile.threads = new HashMap<>();
        Map<String, Object> voyage = new HashMap<>();
        // isTourLeader reads the value under the voyage's own key inside its entry; the other
        // thread key beside it plays no part.
        voyage.put("v7", 2L);
        voyage.put("thread9", 1L);
        profile.threads.put("v7", voyage);
        assertTrue(profile.isTourLeader("v7"));

        voyage.put("v7", 1L);
        assertFalse(profile.isTourLeader("v7"));
        // A voyage with no entry in threads gives false rather than an exception.
        assertFalse(profile.isTourLeader("v8"));
    }
}
