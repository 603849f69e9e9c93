/*
 * Wraps an AWS SQS client that gets credentials from a Cognito identity pool and reads one named
 * queue. If creating the queue clashes with an existing name, it looks the queue up and resets its
 * attributes before receiving. Stopping sets a volatile flag that is checked after each network
 * call. Shutting down the AWS client and calling the listener's onClientShutdown happen on a
 * separate thread. After each batch or error, the listener decides whether receiving continues.
 */
package com.galrilix.storeapp;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueNameExistsException;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;

import java.util.List;

/**
 * Creates or finds the queue and runs the receive loop synchronously on the calling thread. The
 * loop receives until the listener returns false or stop is called.
 */
public class SqsClient {

    private static final String TAG = "SQSClient";

    /**
     * Callbacks run on the thread that called start, except onClientShutdown, which runs on a new
     * thread; returning false from either boolean callback stops the client.
     */
    public interface SqsClientListener {
        void onClientShutdown(SqsClient client);
        boolean onReceiveError(SqsClient client, Exception ex);
        boolean onMessagesReceived(SqsClient client, List<Message> messages);
    }

    private CognitoCredentialsProvider credentialsProvider;
    private AmazonSQSClient amazonSqsClient;
    private Context context;
    private String queueName;
    private String queueUrl;
    private int pollingInterval;

    /**
     * Volatile because stop can be called from another thread, such as the service's onDestroy,
     * while start blocks in the loop.
     */
    private volatile boolean stopped;

    private boolean receiving;

    private SqsClientListener listener;

    public SqsClient(Context context, String queueName, SqsClientListener listener, int pollingInterval) {
        this.context = context;
        this.queueName = queueName;
        this.listener = listener;
        this.pollingInterval = pollingInterval;
    }

    private void changeQueueAttributes(final String queueUrl) {
        Log.i(TAG, "changeQueueAttributes");
        // Sets retention and visibility timeout to 3600 s each, so a received message stays hidden
        // for an hour and is dropped an hour after it was sent.
        SetQueueAttributesRequest request = new SetQueueAttributesRequest(queueUrl, null);

        request.addAttributesEntry("MessageRetentionPeriod", String.valueOf(3600));
        request.addAttributesEntry("VisibilityTimeout", String.valueOf(60*60));
        try {
            amazonSqsClient.setQueueAttributes(request);
            if (handleStopped()) {
                return;
            }
            // this.queueUrl equals the parameter here, because findQueueAndChangeAttributes sets
            // it before this call.
            receiveMessages(this.queueUrl);
        } catch (Exception e) {
            Log.e(TAG, "change attributes error", e);
            stop();
        }
    }

    private void createQueue() {
        Log.i(TAG, "createQueue");
        CreateQueueRequest request = new CreateQueueRequest(queueName);
        request.addAttributesEntry("MessageRetentionPeriod", String.valueOf(3600));
        request.addAttributesEntry("VisibilityTimeout", String.valueOf(60*60));
        try {
            // A blocking call; handleStopped afterwards catches a stop requested while it ran.
            CreateQueueResult result = amazonSqsClient.createQueue(request);
            if (handleStopped()) {
                return;
            }
            this.queueUrl = result.getQueueUrl();
            Log.d(TAG, "createQueue url " + queueUrl);
            receiveMessages(queueUrl);
        } catch (Exception e) {
            Log.e(TAG, "createQueue error", e);
            // A name clash means the queue exists, so it is looked up and its attributes are set,
            // and the receive loop runs inside that call.
            if (e instanceof QueueNameExistsException) {
                findQueueAndChangeAttributes();
            }
            // Any failure ends in stop, so the listener hears of the shutdown.
            stop();
        }
    }

    private void shutdownClient() {
        // Runs on a new thread, so onClientShutdown is never called on the thread blocked in
        // start.
        new Thread() {
            @Override
            public void run() {
                if (amazonSqsClient != null) {
                    try {
                        Log.i(TAG, "client shutdown");
                        amazonSqsClient.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "shutdown client error" , e);
                    }
                }
                if (listener != null) {
                    listener.onClientShutdown(SqsClient.this);
                }
            }
        }.start();
    }

    private void findQueueAndChangeAttributes() {
        Log.i(TAG, "findQueueAndchangeQueueAttributes");
        GetQueueUrlRequest request = new GetQueueUrlRequest(queueName);
        request.setQueueName(queueName);
        try {
            GetQueueUrlResult result = amazonSqsClient.getQueueUrl(request);
            if (handleStopped()) {
                return;
            }
            this.queueUrl = result.getQueueUrl();
            Log.d(TAG, "findQueue url " + queueUrl);
            changeQueueAttributes(queueUrl);
        } catch (Exception e) {
            Log.e(TAG, "findQueue error", e);
            stop();
        }
    }

    /**
     * True when a stop was requested; it then starts the shutdown, so the caller only has to
     * return.
     */
    private boolean handleStopped() {
        if (stopped) {
            shutdownClient();
            return true;
        }
        return false;
    }

    private void receiveMessages(final String queueUrl) {
        boolean continueReceive = true;
        // Each round starts the next one in this loop, so the stack stays flat, until the listener
        // returns false or stop is called.
        while (continueReceive && !stopped) {
            Log.i(TAG, "receiveMessage, pooling interval " + pollingInterval);
            receiving = true;
            ReceiveMessageRequest request = new ReceiveMessageRequest(queueUrl);
            request.withAttributeNames("SentTimestamp");
            // pollingInterval is the SQS long-poll wait in seconds, where 0 returns at once; each
            // call returns at most 10 messages.
            request.setWaitTimeSeconds(pollingInterval);
            request.setMaxNumberOfMessages(10);

            try {
                ReceiveMessageResult result = amazonSqsClient.receiveMessage(request);
                if (handleStopped()) {
                    return;
                }
                List<Message> messages = result.getMessages();

                // Without a listener, receiving ends after one batch.
                continueReceive = listener != null
                        ? listener.onMessagesReceived(this, messages)
                        : false;
            } catch (Exception e) {
                Log.e(TAG, "receive message error", e);
                continueReceive = listener != null
                        ? listener.onReceiveError(this, e)
                        : false;
            }
            if (!continueReceive) {
                stop();
            }
        }
    }

    public void setPollingInterval(int pollingInterval)
    {
        // Clamps to 0..20, the SQS wait range: 25 becomes 20, -3 becomes 0, and 10 stays 10. The
        // constructor stores its value without this clamp.
        if (pollingInterval > 20)
        {
            this.pollingInterval = 20;
        } else if (pollingInterval < 0)
        {
            this.pollingInterval = 0;
        } else {
            this.pollingInterval = pollingInterval;
        }
    }

    public void start() {

        // The provider fetches credentials from the identity pool given here in the ap-northeast-1
        // region and caches them.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                "ap-northeast-1:00000000-0000-0000-0000-000000000000",
                Regions.AP_NORTHEAST_1
        );

        amazonSqsClient = new AmazonSQSClient(credentialsProvider);
        amazonSqsClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        // Runs the whole create, find and receive chain before returning.
        createQueue();
    }

    public void stop() {
        Log.i(TAG, "SQS Stop");
        receiving = false;
        // Only the first call starts the shutdown; later calls do nothing more.
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            shutdownClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
