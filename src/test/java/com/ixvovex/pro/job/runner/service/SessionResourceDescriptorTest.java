/*
 * Checks the text form of SessionResourceDescriptor and its equality. toString joins account, type
 * and resources with semicolons, and fromResourceString reads that back, giving null for any
 * malformed input. Two descriptors are equal only with the same account, type and resource list in
 * the same order.
 */
package com.ixvovex.pro.job.runner.service;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.data.entities.SessionType;

import java.util.List;

import org.junit.jupiter.api.Test;

class SessionResourceDescriptorTest {

    @Test
    void resourceStringRoundTrip() {
        SessionResourceDescriptor solver = new SessionResourceDescriptor(7L, SessionType.SOLVER, List.of(3L, 1L, 2L));
        // Resources keep their given order, 3;1;2, and are not sorted.
        assertEquals("7;SOLVER;3;1;2", solver.toString());
        assertEquals(solver, SessionResourceDescriptor.fromResourceString(solver.toString()));

        SessionResourceDescriptor webUi = new SessionResourceDescriptor(7L, SessionType.WEBUI);
        // Without resources there is no trailing separator after the type.
        assertEquals("7;WEBUI", webUi.toString());
        assertEquals(webUi, SessionResourceDescriptor.fromResourceString("7;WEBUI"));
    }

    @Test
    void badResourceStringsGiveNull() {
        // A null or empty string, a non-numeric account, an unknown type, a non-numeric resource
        // and a missing type each give null rather than an exception.
        for (String bad : new String[] { null, "", "x;SOLVER", "7;NOTATYPE", "7;SOLVER;a", "7" }) {
            assertNull(SessionResourceDescriptor.fromResourceString(bad), bad);
        }
    }

    @Test
    void equalsNeedsTheSameAccountTypeAndResourcesInOrder() {
        SessionResourceDescriptor solver = new SessionResourceDescriptor(7L, SessionType.SOLVER, List.of(1L, 2L));
        SessionResourceDescriptor same = new SessionResourceDescriptor(7L, SessionType.SOLVER, List.of(1L, 2L));
        assertEquals(solver, same);
        // Equal descriptors must hash alike, or they would be lost as keys in hash maps.
        assertEquals(solver.hashCode(), same.hashCode());
        // Resource lists compare in order, so 2;1 differs from 1;2, and a shorter list differs as
        // well.
        assertNotEquals(solver, new SessionResourceDescriptor(7L, SessionType.SOLVER, List.of(2L, 1L)));
        assertNotEquals(solver, new SessionResourceDescriptor(7L, SessionType.SOLVER, List.of(1L)));
        assertNotEquals(solver, new SessionResourceDescriptor(7L, SessionType.LEASE, List.of(1L, 2L)));
        assertNotEquals(solver, new SessionResourceDescriptor(8L, SessionType.SOLVER, List.of(1L, 2L)));
    }
}
