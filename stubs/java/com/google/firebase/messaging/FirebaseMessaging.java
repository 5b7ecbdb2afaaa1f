// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: subscribing and unsubscribing a topic
// are recorded in this process (no message ever arrives), and subscribedTopics() shows them.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
    }

    /** A copy of the topics subscribed to now. */
    public static Set<String> subscribedTopics() {
        synchronized (topics) {
            return new HashSet<>(topics);
        }
    }
}
