/*
 * Builds Kubernetes Job and Service objects with AKSJobBuilder from a session and an account, and
 * checks names, resource figures and the link between the service and the job. session() sets
 * every attribute these tests read, with memory in MiB and CPU in units where 1024 is one core.
 * account() gives the external-service figures of 2048 and 1024. Only the session type, the
 * session id and the account name change between cases.
 */
package com.ixvovex.pro.job.runner.process.azure;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionInfo;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.process.ProcessInfo;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AKSJobBuilderTest {

    /**
     * Kubernetes DNS label form: lowercase letters, digits and dashes, starting and ending with a
     * letter or digit; the 63-character limit is checked apart.
     */
    private static final String KUBERNETES_NAME = "[a-z0-9]([-a-z0-9]*[a-z0-9])?";

    static ProcessInfo session(SessionType type, String sessionId) {
        SessionInfo session = new SessionInfo();
        session.setSessionId(sessionId);
        session.setSessionType(type);
        session.setParameters(List.of("--endpoint", "https://backend"));
        Map<String, String> attributes = new HashMap<>();
        attributes.put(IxvovexSessionAttributes.DOCKER_IMAGE.name(), "ixvovex/solver:1");
        attributes.put(IxvovexSessionAttributes.DOCKER_PORT.name(), "12345");
        attributes.put(IxvovexSessionAttributes.MEMORY_SOFT_LIMIT.name(), "512");
        attributes.put(IxvovexSessionAttributes.MEMORY_HARD_LIMIT.name(), "1024");
        attributes.put(IxvovexSessionAttributes.CPU_SOFT_LIMIT.name(), "256");
        attributes.put(IxvovexSessionAttributes.CPU_HARD_LIMIT.name(), "512");
        // Capitals, an underscore and dots are all outside KUBERNETES_NAME, so the service name
        // built from this id must be cleaned to pass.
        attributes.put(IxvovexSessionAttributes.SERVICE_ID.name(), "Service_ID.With.A.Rather.Long.Name.For.Kubernetes");
        session.setAttributes(attributes);
        return new ProcessInfo(session);
    }

    static ClientAccount account(String name) {
        ClientAccount account = new ClientAccount();
        account.setName(name);
        account.setExternalServiceMemory(2048);
        account.setExternalServiceCpu(1024);
        return account;
    }

    @Test
    void namesStayWithinKubernetesLimits() {
        // The long session id and account name push any plain join of them past 63 characters. The
        // job name must still fit, match the pattern and start with "ex" for an external service.
        String longId = "Session_ID-0123456789-0123456789-0123456789-0123456789-0123456789";
        AKSJobBuilder builder = new AKSJobBuilder(session(SessionType.EXTERNAL_SERVICE, longId),
                account("A Very Long Account Name Of Some Company Limited With Many Words In It"));
        V1Job job = builder.BuildAKSJob();
        String jobName = job.getMetadata().getName();
        assertTrue(jobName.length() <= 63 && jobName.matches(KUBERNETES_NAME), jobName);
        assertTrue(jobName.startsWith("ex"), jobName);
        // The pod template carries the job name as a label, so the pods can be found by it.
        assertEquals(jobName, job.getSpec().getTemplate().getMetadata().getLabels().get(AKSJobBuilder.IXVOVEX_PRO_JOB_NAME_LABEL));
        String serviceName = builder.BuildAKSJobService().getMetadata().getName();
        assertTrue(serviceName.length() <= 63 && serviceName.matches(KUBERNETES_NAME), serviceName);
        assertEquals("pro", job.getMetadata().getNamespace());
    }

    @Test
    void resourcesComeFromTheAttributesOrTheAccount() {
        V1ResourceRequirements solver = new AKSJobBuilder(session(SessionType.SOLVER, "s1"), account("acme")).BuildAKSJob()
                .getSpec().getTemplate().getSpec().getContainers().get(0).getResources();
        // Figures are compared by number, since "1024Mi" and "1Gi" are the same amount. For the
        // solver, 512 gives a request of 512Mi and 1024 a limit of 1Gi; CPU 256 / 1024 = 0.25 and
        // 512 / 1024 = 0.5. compareTo ignores BigDecimal scale, which equals would not.
        assertEquals(new Quantity("512Mi").getNumber(), solver.getRequests().get("memory").getNumber());
        assertEquals(0, new BigDecimal("0.25").compareTo(solver.getRequests().get("cpu").getNumber()));
        assertEquals(new Quantity("1Gi").getNumber(), solver.getLimits().get("memory").getNumber());
        assertEquals(0, new BigDecimal("0.5").compareTo(solver.getLimits().get("cpu").getNumber()));

        V1ResourceRequirements external = new AKSJobBuilder(session(SessionType.EXTERNAL_SERVICE, "s2"), account("acme"))
                .BuildAKSJob().getSpec().getTemplate().getSpec().getContainers().get(0).getResources();
        // An external service takes its figures from the account instead: 2048 gives 2Gi of
        // memory, and 1024 / 1024 gives one CPU.
        assertEquals(new Quantity("2Gi").getNumber(), external.getRequests().get("memory").getNumber());
        assertEquals(0, BigDecimal.ONE.compareTo(external.getLimits().get("cpu").getNumber()));
    }

    @Test
    void serviceOnlyForExternalServices() {
        // Only EXTERNAL_SERVICE gets a service; SOLVER and WEBUI give null.
        assertNull(new AKSJobBuilder(session(SessionType.SOLVER, "s3"), account("acme")).BuildAKSJobService());
        assertNull(new AKSJobBuilder(session(SessionType.WEBUI, "s4"), account("acme")).BuildAKSJobService());
        AKSJobBuilder builder = new AKSJobBuilder(session(SessionType.EXTERNAL_SERVICE, "s5"), account("acme"));
        V1Service service = builder.BuildAKSJobService();
        assertEquals(12345, service.getSpec().getPorts().get(0).getPort());
        // The service selector must equal the label on the job's pod template, or the service
        // would select no pods of this job.
        String selected = service.getSpec().getSelector().get(AKSJobBuilder.IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL);
        assertEquals(selected, builder.BuildAKSJob().getSpec().getTemplate().getMetadata().getLabels()
                .get(AKSJobBuilder.IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL));
    }
}
