/*
 * Checks the command line and memory figures that ProcessDecoratorCloud takes from a session.
 * session() builds a ProcessInfo with fixed parameters, DOCKER_PORT "12345" and the given
 * MEMORY_HARD_LIMIT, so only the type and the limit vary between cases.
 */
package com.ixvovex.pro.job.runner.process;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessDecoratorCloudTest {

    private static ProcessInfo session(SessionType type, String memoryHardLimit) {
        SessionInfo session = new SessionInfo();
        session.setSessionType(type);
        session.setParameters(List.of("--endpoint", "https://backend"));
        session.setAttributes(Map.of(IxvovexSessionAttributes.DOCKER_PORT.name(), "12345",
                IxvovexSessionAttributes.MEMORY_HARD_LIMIT.name(), memoryHardLimit));
        return new ProcessInfo(session);
    }

    @Test
    void commandOfTheSessionType() {
        // SOLVER gets "cloud", then the parameters, then a listen URI built from DOCKER_PORT. REST
        // gets only the "cloud" prefix, and EXTERNAL_SERVICE gets the bare parameters.
        assertEquals(List.of("cloud", "--endpoint", "https://backend", "--listenUri", "tcp://:12345"),
                ProcessDecoratorCloud.GetCommand(session(SessionType.SOLVER, "0")));
        assertEquals(List.of("cloud", "--endpoint", "https://backend"), ProcessDecoratorCloud.GetCommand(session(SessionType.REST, "0")));
        assertEquals(List.of("--endpoint", "https://backend"), ProcessDecoratorCloud.GetCommand(session(SessionType.EXTERNAL_SERVICE, "0")));
    }

    @Test
    void memoryLimitFallsBackToTheMaximum() {
        ClientAccount account = new ClientAccount();
        account.setExternalServiceMemory(2048);
        // A solver's hard limit of 1024 is used as given. A limit of "0" falls back to 100 * 1024,
        // and an external service gets that maximum whatever its attribute says. Its reservation
        // comes from the account's 2048, not from the attribute.
        assertEquals(1024, ProcessDecoratorCloud.GetMemoryLimit(session(SessionType.SOLVER, "1024"), account));
        assertEquals(100 * 1024, ProcessDecoratorCloud.GetMemoryLimit(session(SessionType.SOLVER, "0"), account));
        assertEquals(100 * 1024, ProcessDecoratorCloud.GetMemoryLimit(session(SessionType.EXTERNAL_SERVICE, "1024"), account));
        assertEquals(2048, ProcessDecoratorCloud.GetMemoryReservation(session(SessionType.EXTERNAL_SERVICE, "1024"), account));
    }
}
