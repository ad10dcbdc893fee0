/*
 * Creates Service Bus queues, topics and topic subscriptions with HTTP PUT requests to the
 * management REST API, each signed with a shared access signature. init reads the namespace host
 * and key credentials from the broker environment variables. registerQueue, registerTopic and
 * registerTopicSubscriber all go through createUnlessExists, which builds the resource URL and an
 * Atom entry naming the description type, signs it and sends it. A 201 or 409 reply only logs, so
 * registering the same name again is not an error; any other status throws IOException.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.job.runner.config.AzureConfig;
import com.ixvovex.pro.job.runner.config.standalone.EnvironmentVariables;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the queues, topics and subscriptions of the job runner through the Service Bus management REST API.
 */
public class AzureServiceBus {

    private static final Logger logger = LoggerFactory.getLogger(AzureServiceBus.class);

    /**
     * getSubscriberId cuts subscription names to this length; a 64-character id keeps its first 50
     * characters.
     */
    private static final int MAX_SUBSCRIPTION_NAME_LENGTH = 50;
    /**
     * Each signature expires one hour after its request is built; createUnlessExists signs every
     * request anew, so a long-lived instance needs no token renewal.
     */
    private static final long TOKEN_VALIDITY_SECONDS = 3600;

    /**
     * One client, shared by all requests of this instance.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String namespace;
    private final String keyName;
    private final String key;

    /**
     * Package-private; init is the public way in and reads these values from the environment.
     */
    AzureServiceBus(String namespace, String keyName, String key) {
        this.namespace = namespace;
        this.keyName = keyName;
        this.key = key;
    }

    /**
     * The namespace is the host of BROKER_URI; Service Bus takes the same shared access key as over AMQP.
     */
    public static AzureServiceBus init() {
        // Only the host part of BROKER_URI is kept, without scheme, port or path.
        String namespace = URI.create(EnvironmentVariables.BROKER_URI.get()).getHost();
        logger.info("Service Bus namespace is {}", namespace);
        // The broker user name becomes the key name (skn), and the broker password becomes the
        // signing key.
        return new AzureServiceBus(namespace, EnvironmentVariables.BROKER_USERNAME.get(), EnvironmentVariables.BROKER_PASSWORD.get());
    }

    public void registerQueue(String name) throws IOException {
        createUnlessExists(name, "QueueDescription");
    }

    public void registerTopic(String name) throws IOException {
        createUnlessExists(name, "TopicDescription");
    }

    public void registerTopicSubscriber(String topic) throws IOException {
        registerTopic(topic);
        // The topic is registered first because the subscription path lies below it: topic T and
        // subscriber id h give T/subscriptions/h.
        createUnlessExists(topic + "/subscriptions/" + getSubscriberId(), "SubscriptionDescription");
    }

    public String getSubscriberId() {
        String id = AzureConfig.safeString(HostUtils.AWSlocalHostName());
        // Math.min keeps ids shorter than the limit whole, where a plain substring would throw; a
        // 72-character id keeps characters 0 to 49.
        return id.substring(0, Math.min(id.length(), MAX_SUBSCRIPTION_NAME_LENGTH));
    }

    private void createUnlessExists(String path, String description) throws IOException {
        // The signed URI has no query string: api-version is added only to the request URL, so the
        // signature covers the bare resource.
        String resourceUri = "https://" + namespace + "/" + path;
        // The description element is empty; its name alone tells which kind of entity to create.
        String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><content type=\"application/xml\">"
                + "<" + description + " xmlns=\"http://schemas.microsoft.com/netservices/2010/10/servicebus/connect\" "
                + "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"/></content></entry>";
        // Expiry in seconds since the epoch: 1700000000 now gives 1700003600.
        long expiry = System.currentTimeMillis() / 1000 + TOKEN_VALIDITY_SECONDS;
        HttpRequest request = HttpRequest.newBuilder(URI.create(resourceUri + "?api-version=2017-04"))
                .header("Authorization", sharedAccessSignature(resourceUri, expiry))
                .header("Content-Type", "application/atom+xml;type=entry;charset=utf-8")
                .PUT(HttpRequest.BodyPublishers.ofString(entry))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because it is cleared when InterruptedException is
            // thrown, so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while creating " + path, e);
        }
        // 201 means created. 409 is taken to mean the entity already exists. Any other status
        // becomes an IOException that carries the response body.
        if (response.statusCode() == 201) {
            logger.info("Created {} {}", description, path);
        } else if (response.statusCode() == 409) {
            logger.info("{} {} exists already", description, path);
        } else {
            throw new IOException("Could not create " + path + ": HTTP " + response.statusCode() + " " + response.body());
        }
    }

    /**
     * A Shared Access Signature: the HMAC-SHA256, with the key, of the URL-encoded resource URI and the expiry.
     */
    String sharedAccessSignature(String resourceUri, long expiry) throws IOException {
        // The URI is encoded once and used both in the signed string and as sr, so the two match.
        String encodedUri = URLEncoder.encode(resourceUri, StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((encodedUri + "\n" + expiry).getBytes(StandardCharsets.UTF_8));
            // The Base64 signature is URL-encoded again because it can contain +, / and =; keyName
            // is appended as it is.
            return "SharedAccessSignature sr=" + encodedUri
                    + "&sig=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature), StandardCharsets.UTF_8)
                    + "&se=" + expiry + "&skn=" + keyName;
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA256 algorithm or an invalid key becomes an IOException, so callers
            // handle one exception type.
            throw new IOException("Could not sign the request for " + resourceUri, e);
        }
    }
}
