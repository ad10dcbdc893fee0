package com.ixvovex.pro.job.runner.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionsAndNamesTest {

    @Test
    void versionParserKeepsMajorAndMinor() {
        assertEquals(1127, VersionParser.parseVersion("1.127.3.5"));
        assertEquals(3004, VersionParser.parseVersion("3.4"));
        // A version with a single part has no minor, so parseVersion gives null, while parseString
        // keeps it as "7".
        assertNull(VersionParser.parseVersion("7"));
        assertEquals("1.127", VersionParser.parseString("1.127.0"));
        assertEquals("3.4", VersionParser.parseString("3.4"));
        assertEquals("7", VersionParser.parseString("7"));
        assertEquals("", VersionParser.parseString(null));
    }

    @Test
    void queuesAndTopicsCarryTheVersionSuffix() {
        assertEquals("SessionTaskStateChangeRequestQueue.1127", QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get("1127"));
        assertEquals("SessionTaskCallbackTopic.1127", QueuesAndTopics.SESSION_CALLBACK_TOPIC.get("1127"));
        // An empty suffix leaves the bare name, with no trailing dot.
        assertEquals("MaintenanceJobRequestQueue", QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(""));
        assertEquals("a-b-c", AzureConfig.safeString("A_b.C"));
    }
}
