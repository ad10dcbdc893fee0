/*
 * Turns one session and its client account into the Kubernetes objects that run it on an Azure
 * cluster: a batch Job, and for port-exposing external-service sessions also a ClusterIP Service.
 * BuildAKSJob nests metadata, then job spec, then pod template, then pod spec, and the pod spec
 * holds an init container, the session container, affinity, a toleration and volumes. Every
 * builder reads the session and account fields and the createdAt timestamp, which are fixed when
 * the builder is constructed. So every name and label this instance produces stays consistent. The
 * Service finds the pod only because both carry the same service-name label from getServiceName.
 */
package com.ixvovex.pro.job.runner.process.azure;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.config.AzureConfig;
import com.ixvovex.pro.job.runner.config.standalone.EnvironmentVariables;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.process.ProcessDecoratorCloud;
import com.ixvovex.pro.job.runner.process.ProcessInfo;

import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Affinity;
import io.kubernetes.client.openapi.models.V1CSIVolumeSource;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1DownwardAPIVolumeFile;
import io.kubernetes.client.openapi.models.V1DownwardAPIVolumeSource;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1EnvVarSource;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobSpec;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1LabelSelectorRequirement;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1NodeAffinity;
import io.kubernetes.client.openapi.models.V1NodeSelector;
import io.kubernetes.client.openapi.models.V1NodeSelectorRequirement;
import io.kubernetes.client.openapi.models.V1NodeSelectorTerm;
import io.kubernetes.client.openapi.models.V1ObjectFieldSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodAffinity;
import io.kubernetes.client.openapi.models.V1PodAffinityTerm;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ProjectedVolumeSource;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceAccountTokenProjection;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Toleration;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.kubernetes.client.openapi.models.V1VolumeProjection;
import io.kubernetes.client.openapi.models.V1WeightedPodAffinityTerm;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AKSJobBuilder {

    /**
     * Produces the 12-digit suffix of the job name, two digits each for year, month, day, hour,
     * minute and second.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    //azure job params
    public static final String IXVOVEX_PRO_JOB_NAME_LABEL = "ixvovex-pro-job-name";
    /**
     * Set on both the Job and its pod template; BuildAKSJobService selects pods by this key, so
     * the value written here and the Service selector must both come from getServiceName.
     */
    public static final String IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL = "ixvovex-pro-job-service-name";
    public static final String IXVOVEX_PRO_JOB_ACCOUNT_LABEL = "customer-account";
    /**
     * Kubernetes deletes the finished Job, and its pods, this many seconds after it completes or
     * fails.
     */
    private static final int ttlSecondsAfterFinished = 300;

    private static Logger logger = LoggerFactory.getLogger(AKSJobBuilder.class);

    //jobs
    public static final String K8S_NODE_TYPE_NODE_LABEL_KEY = "nodetype";
    /**
     * Required node label value; a pod is only scheduled on nodes labelled nodetype=sessnodes.
     */
    public static final String K8S_NODE_TYPE_NODE_LABEL_VALUE = "sessnodes";
    /**
     * Paired with the value below, this names the taint that BuildToleration lets session pods
     * tolerate with the NoExecute effect.
     */
    public static final String K8S_SESSION_NODE_TAINT_KEY = "infra-node-type";
    public static final String K8S_SESSION_NODE_TAINT_VALUE = "client-session";
    /**
     * Every session pod gets this label with the value "true". BuildPodAffinity only checks that
     * the key exists, so the value itself does not matter.
     */
    public static final String K8S_SESSION_BIN_PACKING_LABEL_KEY = "session-bin-packing";
    /**
     * Using the hostname as the topology key makes "same topology domain" mean "same node" in the
     * pod affinity term.
     */
    public static final String K8S_NODE_TOPOLOGY_LABEL_KEY = "kubernetes.io/hostname";
    public static final String K8S_MEMORY_RESOURCE_NAME = "memory";
    public static final String K8S_CPU_RESOURCE_NAME = "cpu";
    /**
     * Set to "false" on every session pod, so the cluster autoscaler will not evict it to scale a
     * node down.
     */
    public static final String K8S_POD_IS_SAFE_TO_EVICT_KEY = "cluster-autoscaler.kubernetes.io/safe-to-evict";

    /**
     * Both ends are inclusive, so BuildContainer declares 11 ports from 12000 to 12010.
     */
    public static final int K8S_SESSION_PORT_RANGE_START = 12000;
    public static final int K8S_SESSION_PORT_RANGE_END = 12010;

    /**
     * Supplies the session type, id, attributes and exposed port to every builder and naming
     * method; it and the account must be non-null, or naming throws.
     */
    ProcessInfo session;
    ClientAccount account;
    // one time for all the names of this job: the pod's label must match the job's name
    final OffsetDateTime createdAt = OffsetDateTime.now(ZoneOffset.UTC);

    /**
     * createdAt is captured when the builder is created, so one instance always yields the same
     * job name; a new Job with a new timestamp needs a new builder.
     */
    public AKSJobBuilder(ProcessInfo session, ClientAccount account) {
        this.session = session;
        this.account = account;
    }

    /**
     * Each call builds new objects, but repeated calls on one instance produce the same job name
     * and labels.
     */
    public V1Job BuildAKSJob() {

        V1Job result = new V1Job();

        result.setMetadata(BuildJobMetadata());
        result.setSpec(BuildJobSpec());

        return result;
    }

    public V1Service BuildAKSJobService() {

        // Callers must accept null here: any session type other than EXTERNAL_SERVICE gets no
        // Service.
        if (session.getSessionType() != SessionType.EXTERNAL_SERVICE) {
            return null; //only for external service type
        }
        if (!session.getSessionType().exposesPort()) {
            return null; //only if the session type exposes ports
        }

        // The port and targetPort are the same number, the one also added to the container's port
        // list. A ClusterIP Service is reachable only from inside the cluster.
        int exposedPortNumber = ProcessDecoratorCloud.GetExposedPort(session);

        return new V1Service()
                .apiVersion("v1")
                .kind("Service")
                .metadata(new V1ObjectMeta()
                        .name(getServiceName())
                        .namespace(getNamespace()))
                .spec(new V1ServiceSpec()
                        .type("ClusterIP")
                        .ports(Collections.singletonList(new V1ServicePort()
                                .name("session")
                                .protocol("TCP")
                                .port(exposedPortNumber)
                                .targetPort(new IntOrString(exposedPortNumber))
                        ))
                        .selector(Collections.singletonMap(
                                IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL,
                                getServiceName()
                        ))
                );
    }

    /**
     * Builds a Log Analytics query over ContainerLogV2 rather than a URL. It matches on "contains"
     * because Job pods get the job name plus a generated suffix as their pod name. It needs the
     * job's metadata to be set, as BuildAKSJob does.
     */
    public String GetLogLink(V1Job job) {
        String jobName = job.getMetadata().getName();
        return "ContainerLogV2 | where PodName contains \"" + jobName + "\" | project TimeGenerated, LogMessage | order by TimeGenerated asc";
    }

    /**
     * Name, namespace and labels here mirror the pod template labels, so the Job and its pods can
     * be found by the same job, service and account keys.
     */
    private V1ObjectMeta BuildJobMetadata() {
        V1ObjectMeta metadata = new V1ObjectMeta();

        String jobName = getJobName();

        metadata.setName(jobName);
        metadata.setNamespace(getNamespace());

        HashMap<String, String> labelsMap = new HashMap<>();
        labelsMap.put(IXVOVEX_PRO_JOB_NAME_LABEL, jobName);
        labelsMap.put(IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL, getServiceName());
        labelsMap.put(IXVOVEX_PRO_JOB_ACCOUNT_LABEL, account.getName());
        metadata.setLabels(labelsMap);

        return metadata;
    }

    private V1JobSpec BuildJobSpec() {
        V1JobSpec spec = new V1JobSpec();
        V1PodTemplateSpec template = BuildPodTemplate();

        spec.setTemplate(template);
        spec.setTtlSecondsAfterFinished(ttlSecondsAfterFinished);

        // With a backoff limit of 0 and the pod's restart policy set to Never, the first pod
        // failure, including a failed init container, fails the whole Job with no retry.
        spec.setBackoffLimit(0);

        return spec;
    }

    private V1LabelSelector BuildSelector() {
        V1LabelSelector selector = new V1LabelSelector();

        HashMap<String, String> labelsMap = new HashMap<>();
        List<V1LabelSelectorRequirement> labelSelector = new ArrayList<>();

        labelsMap.put("job", getJobName());

        selector.matchLabels(labelsMap);
        selector.setMatchExpressions(labelSelector);

        return selector;
    }

    /**
     * Besides the identifying labels, the template adds the bin-packing label that pod affinity
     * matches, and the no-evict annotation for the autoscaler.
     */
    private V1PodTemplateSpec BuildPodTemplate() {
        V1PodTemplateSpec template = new V1PodTemplateSpec();

        V1ObjectMeta metadata = new V1ObjectMeta();

        HashMap<String, String> labelsMap = new HashMap<>();
        labelsMap.put(IXVOVEX_PRO_JOB_NAME_LABEL, getJobName());
        labelsMap.put(IXVOVEX_PRO_JOB_SERVICE_NAME_LABEL, getServiceName());
        labelsMap.put(IXVOVEX_PRO_JOB_ACCOUNT_LABEL, account.getName());
        labelsMap.put(K8S_SESSION_BIN_PACKING_LABEL_KEY, Boolean
              .toString(true));
        metadata.setLabels(labelsMap);

        HashMap<String, String> annotationsMap = new HashMap<>();
        annotationsMap.put(
              K8S_POD_IS_SAFE_TO_EVICT_KEY,
              Boolean.toString(false)
        );

        metadata.setAnnotations(annotationsMap);
        template.setMetadata(metadata);

        V1PodSpec podSpec = BuildPodSpec();
        template.setSpec(podSpec);

        return template;
    }

    /**
     * Puts together the init container, the session container, scheduling rules and the volumes
     * that both containers' mounts refer to by name.
     */
    private V1PodSpec BuildPodSpec() {
        V1PodSpec podSpec = new V1PodSpec();

        // initial containers
        podSpec.addInitContainersItem(BuildInitContainer());

        // add containers
        List<V1Container> containerList = new ArrayList<>();
        containerList.add(BuildContainer());

        podSpec.setContainers(containerList);

        // set restartpolicy to never, retries are not supposed to be done
        podSpec.setRestartPolicy("Never");

        // docker pull secrets (the list is left empty)
        List<V1LocalObjectReference> imagePullsecretsList = new LinkedList<>();
        V1LocalObjectReference imagePullsecret = new V1LocalObjectReference();
        imagePullsecret.setName(EnvironmentVariables.DOCKER_SECRETS_NAME.get());
        podSpec.setImagePullSecrets(imagePullsecretsList);

        // No token is mounted automatically. The init container builds its own service-account
        // directory from the volumes in BuildVolumes, and the session container gets none of those
        // mounts. The projected token belongs to the pod-patcher account set on the next line.
        podSpec.setAutomountServiceAccountToken(false);
        podSpec.setServiceAccountName("pod-patcher");

        //session scheduling specific
        podSpec.setAffinity(BuildAffinity());

        // One toleration is needed because session nodes carry the NoExecute taint; node affinity
        // is what actually restricts the pod to those nodes.
        List<V1Toleration> tolerationsList = new ArrayList<>();
        tolerationsList.add(BuildToleration());
        podSpec.setTolerations(tolerationsList);

        podSpec.setVolumes(BuildVolumes());

        return podSpec;
    }

    /**
     * Matches the taint key and value exactly with the Equal operator; a pod without it would be
     * refused or evicted by nodes tainted infra-node-type=client-session:NoExecute.
     */
    private V1Toleration BuildToleration() {
        V1Toleration result = new V1Toleration();
        result.setKey(K8S_SESSION_NODE_TAINT_KEY);
        result.setOperator("Equal");
        result.setValue(K8S_SESSION_NODE_TAINT_VALUE);
        result.setEffect("NoExecute");

        return result;
    }

    private V1Affinity BuildAffinity() {
        V1Affinity result = new V1Affinity();

        V1NodeAffinity nodeAffinity = BuildNodeAffinity();
        V1PodAffinity podAffinity = BuildPodAffinity();

        result.setNodeAffinity(nodeAffinity);
        result.setPodAffinity(podAffinity);

        return result;
    }

    /**
     * A hard requirement: if no node has nodetype=sessnodes, or none has room, the pod stays
     * Pending. Labels changed on a running node do not evict the pod.
     */
    private V1NodeAffinity BuildNodeAffinity() {

        V1NodeAffinity nodeAffinity = new V1NodeAffinity();

        V1NodeSelector selector = new V1NodeSelector();

        V1NodeSelectorTerm selectorTerm = new V1NodeSelectorTerm();

        V1NodeSelectorRequirement requirement = new V1NodeSelectorRequirement();
        requirement.setKey(K8S_NODE_TYPE_NODE_LABEL_KEY);
        requirement.setOperator("In");
        List<String> nodeLabelsList = new ArrayList<>();
        nodeLabelsList.add(K8S_NODE_TYPE_NODE_LABEL_VALUE);
        requirement.setValues(nodeLabelsList);

        selectorTerm.addMatchExpressionsItem(requirement);

        selector.addNodeSelectorTermsItem(selectorTerm);

        nodeAffinity.setRequiredDuringSchedulingIgnoredDuringExecution(selector);

        return nodeAffinity;
    }

    /**
     * A soft preference, weight 1, for nodes already running any pod that has the bin-packing
     * label. Because this pod carries the label too, sessions pull toward one another, but the
     * scheduler may still place a pod elsewhere.
     */
    private V1PodAffinity BuildPodAffinity() {
        V1PodAffinity podAffinity = new V1PodAffinity();

        //compact sessions together
        ArrayList<V1WeightedPodAffinityTerm> weightedPodAffinityTermsList = new ArrayList<>();

        V1WeightedPodAffinityTerm cloggingTogetherWeightedTerm = new V1WeightedPodAffinityTerm();
        cloggingTogetherWeightedTerm.setWeight(1);

        V1PodAffinityTerm cloggingTogetherPodTerm = new V1PodAffinityTerm();

        V1LabelSelector selector = new V1LabelSelector();
        V1LabelSelectorRequirement requirement = new V1LabelSelectorRequirement();
        requirement.setKey(K8S_SESSION_BIN_PACKING_LABEL_KEY);
        requirement.setOperator("Exists");

        selector.addMatchExpressionsItem(requirement);
        cloggingTogetherPodTerm.setLabelSelector(selector);
        cloggingTogetherPodTerm.setTopologyKey(K8S_NODE_TOPOLOGY_LABEL_KEY);

        cloggingTogetherWeightedTerm.setPodAffinityTerm(cloggingTogetherPodTerm);
        weightedPodAffinityTermsList.add(cloggingTogetherWeightedTerm);

        podAffinity.setPreferredDuringSchedulingIgnoredDuringExecution(weightedPodAffinityTermsList);

        return podAffinity;
    }

    /**
     * The init container runs kubectl to annotate its own pod with its IP. It gets the pod name
     * and IP from downward-API env vars. Its mounts rebuild the standard in-cluster
     * service-account directory: an emptyDir base, with the token, namespace and ca.crt files
     * overlaid from the patch-token, podinfo and kube-ca volumes through subPath. The session
     * container starts only after this exits successfully.
     */
    private V1Container BuildInitContainer() {

        logger.info("Adding init-container to job: {}", this.getJobName());

        return new V1Container()
                .name("pod-ip")
                .image(EnvironmentVariables.DOCKER_REPOSITORY.get() + "/bitnami/kubectl:latest")
                .imagePullPolicy("IfNotPresent")
                .command(Arrays.asList(
                        "/bin/sh",
                        "-c",
                        "kubectl annotate pod $POD_NAME cni.projectcalico.org/podIP=$POD_IP --overwrite"
                ))
                .env(Arrays.asList(
                        new V1EnvVar()
                                .name("POD_NAME")
                                .valueFrom(new V1EnvVarSource().fieldRef(new V1ObjectFieldSelector().fieldPath("metadata.name"))),
                        new V1EnvVar()
                                .name("POD_IP")
                                .valueFrom(new V1EnvVarSource().fieldRef(new V1ObjectFieldSelector().fieldPath("status.podIP")))
                ))
                .volumeMounts(Arrays.asList(
                        new V1VolumeMount().name("serviceaccount").mountPath("/var/run/secrets/kubernetes.io/serviceaccount"),
                        new V1VolumeMount().name("patch-token").mountPath("/var/run/secrets/kubernetes.io/serviceaccount/token").subPath("token"),
                        new V1VolumeMount().name("podinfo").mountPath("/var/run/secrets/kubernetes.io/serviceaccount/namespace").subPath("namespace"),
                        new V1VolumeMount().name("kube-ca").mountPath("/var/run/secrets/kubernetes.io/serviceaccount/ca.crt").subPath("ca.crt")
                ));
    }

    private V1Container BuildContainer() {

        // get the command that need to be executed
        List<String> command = ProcessDecoratorCloud.GetCommand(session);
        // The list is logged joined by spaces, but it is passed to the container as args, so it
        // replaces the image's default arguments and keeps the image entrypoint.
        logger.info("Running with command {}", command.stream().collect(Collectors.joining(" ")));

        //set all env params specific for this type of session
        List<V1EnvVar> environment = ProcessDecoratorAzure.getEnvironment(session);
        // Env vars filled through valueFrom have no literal value, so they log as "name=null".
        logger.info("Running with environment {}", environment.stream().map(k -> k.getName() + "=" + k.getValue()).collect(Collectors.joining("; ")));

        // The container shares the job name. Its image is the session's DOCKER_IMAGE attribute
        // with the configured repository in front.
        V1Container sessionContainer = new V1Container()
                .name(getJobName())
                .image(getFullImageName(session.getAttributes().get(IxvovexSessionAttributes.DOCKER_IMAGE.name())))
                .imagePullPolicy("IfNotPresent")
                .args(command)
                .env(environment)
                .resources(BuildResourceRequirements());

        // These four types must match the keys of the secretNames map in BuildVolumes. A mount of
        // "pro-secrets" with no matching volume would make the pod spec invalid.
        switch (session.getSessionType()){
            case WEBUI:
            case SOLVER:
            case REST:
            case EXTERNAL_SERVICE:
                sessionContainer.addVolumeMountsItem(new V1VolumeMount().name("pro-secrets").mountPath("/mnt/pro-secrets").readOnly(true));
                break;
            default:
                break;
        }

        // service ports
        if(session.getSessionType().exposesPort()) {

            //expose ports from 12000 to 12010
            Set<Integer> portNumbers = new LinkedHashSet<>();
            // Adds the fixed range first, so ports 12000 to 12010 come first in the list, in
            // order.
            for (int port=K8S_SESSION_PORT_RANGE_START; port<=K8S_SESSION_PORT_RANGE_END ; port++){
                logger.info("Exposing port " + port + " to the world");
                portNumbers.add(port);
            }

            //add the port that was assigned to the session if it's not already there
            int exposedPortNumber = ProcessDecoratorCloud.GetExposedPort(session);
            logger.info("Exposing port " + exposedPortNumber + " to the world");
            // The LinkedHashSet drops a repeat. If the session's port is 12005, the list stays at
            // 11 entries; if it is 8080, 8080 becomes the twelfth and last.
            portNumbers.add(exposedPortNumber);

            List<V1ContainerPort> ports = portNumbers.stream().map(p -> new V1ContainerPort().containerPort(p)).collect(Collectors.toList());
            sessionContainer.setPorts(ports);
        }

        return sessionContainer;
    }

    /**
     * Memory values are multiplied by 1024 twice, so they are treated as mebibytes and written in
     * bytes: 2048 becomes 2147483648. CPU values are divided by 1024, so they are treated as
     * 1/1024-core units: 512 becomes 0.5 cores.
     */
    private V1ResourceRequirements BuildResourceRequirements() {
        V1ResourceRequirements result = new V1ResourceRequirements();

        HashMap<String, Quantity> requestsMap = new HashMap<>();
        long memoryReservation = ProcessDecoratorCloud.GetMemoryReservation(session,account);
        BigDecimal memRequest = BigDecimal.valueOf(memoryReservation * 1024L * 1024L);
        requestsMap.put(K8S_MEMORY_RESOURCE_NAME, new Quantity(memRequest, Quantity.Format.DECIMAL_SI));

        int cpuReservation = ProcessDecoratorCloud.GetCpuReservation(session, this.account);
        // Dividing by 1024.0 keeps the fraction; integer division would turn 1536 into 1 instead
        // of 1.5.
        BigDecimal cpuRequestSoft = BigDecimal.valueOf(cpuReservation/1024.0);
        requestsMap.put(K8S_CPU_RESOURCE_NAME, new Quantity(cpuRequestSoft, Quantity.Format.DECIMAL_SI ));

        result.setRequests(requestsMap);

        HashMap<String, Quantity> limitsMap = new HashMap<>();
        long memoryLimit = ProcessDecoratorCloud.GetMemoryLimit(session,account);
        BigDecimal memLimit = BigDecimal.valueOf(memoryLimit * 1024L * 1024L);
        limitsMap.put(K8S_MEMORY_RESOURCE_NAME, new Quantity(memLimit, Quantity.Format.DECIMAL_SI));

        int cpuLimit = ProcessDecoratorCloud.GetCpuLimit(session, this.account);
        BigDecimal cpuRequestHard = BigDecimal.valueOf(cpuLimit/1024.0);
        limitsMap.put(K8S_CPU_RESOURCE_NAME, new Quantity(cpuRequestHard, Quantity.Format.DECIMAL_SI ));

        result.setLimits(limitsMap);

        logger.info("sess type: {} pod resource req: cpuSoft: {} cpuHard: {}, " +
                        "memSoft: {}, memHard: {}",
                session.getSessionType().toString(), cpuReservation, cpuLimit,
                memoryReservation, memoryLimit);

        return result;
    }

    private List<V1Volume> BuildVolumes() {

        List<V1Volume> volumes = new ArrayList<>();

        // Gives the init container a writable base directory for its service-account mount, onto
        // which the three single-file subPath mounts are overlaid.
        volumes.add(new V1Volume().name("serviceaccount").emptyDir(new V1EmptyDirVolumeSource()));
        // Kubernetes publishes the cluster CA in a ConfigMap of this name in each namespace; the
        // init container mounts its ca.crt key.
        volumes.add(new V1Volume().name("kube-ca").configMap(new V1ConfigMapVolumeSource().name("kube-root-ca.crt")));
        // The kubelet refreshes this projected token before its 600-second lifetime runs out. It
        // is written as a file named "token", which the init container mounts by subPath.
        volumes.add(new V1Volume().name("patch-token")
                .projected(new V1ProjectedVolumeSource()
                        .addSourcesItem(new V1VolumeProjection()
                                .serviceAccountToken(new V1ServiceAccountTokenProjection()
                                        .path("token")
                                        .expirationSeconds(600L)
                                )
                        )
                )
        );
        // Writes the pod's namespace into a file named "namespace", where kubectl's in-cluster
        // configuration looks for it.
        volumes.add(new V1Volume().name("podinfo")
                .downwardAPI(new V1DownwardAPIVolumeSource()
                        .addItemsItem(new V1DownwardAPIVolumeFile()
                                .path("namespace")
                                .fieldRef(new V1ObjectFieldSelector().fieldPath("metadata.namespace"))
                        )
                )
        );

        Map<SessionType, String> secretNames = new HashMap<>();
        secretNames.put(SessionType.WEBUI, "pro-webui-session-resources");
        secretNames.put(SessionType.SOLVER, "pro-solver-session-resources");
        secretNames.put(SessionType.REST, "pro-task-session-resources");
        secretNames.put(SessionType.EXTERNAL_SERVICE, "pro-external-session-resources");

        // Session types not in the map get null, so they get no secrets volume; the container
        // switch adds no mount for them either.
        String secretName = secretNames.get(session.getSessionType());

        if(secretName != null){ //only session types with a secret provider class get the secrets volume
            // Mounts secrets through the Secrets Store CSI driver, using the SecretProviderClass
            // named for this session type.
            volumes.add(new V1Volume().name("pro-secrets").csi(
               new V1CSIVolumeSource()
                       .driver("secrets-store.csi.k8s.io")
                       .readOnly(true)
                       .volumeAttributes(Collections.singletonMap(
                               "secretProviderClass",
                               secretName
                       ))
               )
            );
        }

        return volumes;
    }

    //region Naming

    private String getJobName() {

        // Takes the first two characters of the type title; a title shorter than two characters
        // throws.
        String titlePart = session.getSessionType().title.toLowerCase().substring(0, 2);

        int accountNameLength = account.getName().length();
        // Takes up to five leading and three trailing characters. "abcdefgh" gives "abcde" plus
        // "fgh". "abcdefg" gives "abcde" plus "efg", which overlap. "abc" gives "abc" and no tail.
        String accountPart1 = account.getName().toLowerCase().substring(0, Math.min(5, accountNameLength));
        String accountPart2 = "";
        if (accountNameLength > 5) {
            accountPart2 = account.getName().toLowerCase().substring(accountNameLength - 3);
        }

        int sessionNameLength = session.getSessionId().length();
        // Keeps at most 38 characters of the session id, so the parts total at most 48 characters
        // before safeString.
        String sessionPart = session.getSessionId().toLowerCase().substring(0, Math.min(sessionNameLength, 38));

        String nameTrunk = AzureConfig.safeString(titlePart + accountPart1 + accountPart2 + sessionPart);

        // The timestamp comes from createdAt, so every call on this instance returns the same
        // name. This is required because the name is reused as a label, the container name and the
        // log-query filter.
        return nameTrunk + dtf.format(createdAt);
    }

    private String getServiceName() {

        String result = session.getSessionType().title.toLowerCase().substring(0, 2);

        if (session.getAttributes().containsKey(IxvovexSessionAttributes.SERVICE_ID.name())) {
            String serviceId = session.getAttributes().get(IxvovexSessionAttributes.SERVICE_ID.name());
            serviceId = AzureConfig.safeString(serviceId);
            // Cut after sanitizing, so at most 35 characters of the service id remain.
            serviceId = serviceId.substring(0, Math.min(serviceId.length(),35));
            result += "-" + serviceId;
        }

        if (session.getSessionType().exposesPort()) {
            result += "-" + ProcessDecoratorCloud.GetExposedPort(session); //not cutting here anyway
        }

        //insert the account name (cut if needed)
        String accountName = account.getName().toLowerCase();
        result += "-";
        // The account name fills whatever is left of 63 characters. The prefix is at most
        // 2+36+6+1=45 characters with a five-digit port. So "ex-abc-8080-" (12 characters) leaves
        // room for up to 51 characters of account name.
        result += accountName.substring(0, Math.min(accountName.length(), 63 - result.length()));

        //final safe string
        result = AzureConfig.safeString(result);

        //cut trailing non-alphanumeric characters
        result = result.replaceAll("[^a-zA-Z0-9]+$", "");

        // Computes the full job name for this message, even when debug logging is off.
        logger.debug("Service name for job {} is {}", this.getJobName(), result);

        return result;
    }

    /**
     * Every Job and Service built here goes into the fixed "pro" namespace.
     */
    private String getNamespace() {
        return "pro";
    }

    private String getFullImageName(String imageName) {
        // The configured repository and the image name are joined with a single slash, so the
        // image name should not start with one.
        String fullImageName = EnvironmentVariables.DOCKER_REPOSITORY.get() + "/" + imageName;
        logger.debug("Full image name is {}", fullImageName);
        return fullImageName;
    }

    //endregion

}
