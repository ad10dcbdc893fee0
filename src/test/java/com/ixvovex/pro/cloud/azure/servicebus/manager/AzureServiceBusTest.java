/*
 * Checks the shared access signature that AzureServiceBus builds, and that registering queues and
 * topic subscribers accepts entities that already exist while a host answering otherwise surfaces
 * as IOException.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The Service Bus management client, against the stand-in of stubs/servicebus.py where it talks to the endpoint.
 */
class AzureServiceBusTest {

    @Test
    void signatureIsTheHmacOfTheEncodedUriAndExpiry() throws Exception {
        String token = new AzureServiceBus("ns.example.net", "RootKey", "secret").sharedAccessSignature("https://ns.example.net/q1", 1700000000L);
        assertTrue(token.startsWith("SharedAccessSignature sr=https%3A%2F%2Fns.example.net%2Fq1&sig="), token);
        assertTrue(token.endsWith("&se=1700000000&skn=RootKey"), token);

        // Recomputes the signature independently: HMAC-SHA256 keyed with the shared key over the
        // URL-encoded resource URI, a newline and the expiry seconds, then Base64.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal("https%3A%2F%2Fns.example.net%2Fq1\n1700000000".getBytes(StandardCharsets.UTF_8)));
        // The sig value lies between "&sig=" and "&se=" and is URL-encoded in the token, so it is
        // decoded before comparing.
        String sig = token.substring(token.indexOf("&sig=") + 5, token.indexOf("&se="));
        assertEquals(expected, URLDecoder.decode(sig, StandardCharsets.UTF_8));
    }

    @Test
    void existingEntitiesAreKeptAndOtherAnswersFail() throws Exception {
        AzureServiceBus serviceBus = AzureServiceBus.init();
        // A random suffix keeps each run's names distinct.
        String name = "TestQueue" + UUID.randomUUID();
        // The second registration of the same queue must not throw.
        serviceBus.registerQueue(name);
        serviceBus.registerQueue(name);
        serviceBus.registerTopicSubscriber("TestTopic" + UUID.randomUUID());

        // the Kubernetes stand-in answers 404 to a Service Bus request
        assertThrows(IOException.class, () -> new AzureServiceBus("localhost:6443", "RootKey", "secret").registerQueue(name));
    }
}
