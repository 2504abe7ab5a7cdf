/*
 * Keeps a Service Bus processor and sender for one CCInstance running on rotating SAS tokens, and
 * routes incoming stream commands to listeners registered per device. create calls init, which
 * schedules two checks every five minutes. When a token is missing or expires within ten minutes,
 * the check fetches a new token through CCAwareLogic, builds a new client, swaps it in under the
 * object lock and closes the old client. AtomicBoolean flags allow only one fetch per client at a
 * time, and a failed fetch is retried every ten seconds. Received messages are parsed, filtered by
 * customer id and handed to the executor for the matching device listener. Responses and errors go
 * out through whichever sender is current.
 */
package com.albenex.pss.manager.logic.ccaware.servicebus;

import com.azure.messaging.servicebus.ServiceBusClientBuilder;
import com.azure.messaging.servicebus.ServiceBusErrorContext;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.azure.messaging.servicebus.ServiceBusProcessorClient;
import com.azure.messaging.servicebus.ServiceBusReceivedMessage;
import com.azure.messaging.servicebus.ServiceBusSenderAsyncClient;
import com.azure.messaging.servicebus.models.ServiceBusReceiveMode;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccaware.CCInstance;
import com.albenex.pss.manager.logic.ccaware.CCInstanceToken;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxyListener;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandAdto;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandErrorAdto;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandReponseType;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandResponseAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.AccessType;
import com.albenex.pss.manager.logic.ccaware.model.token.ResourceType;
import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import reactor.core.publisher.Mono;

public class ServiceBusHandler
{
    /**
     * The build methods return these wrappers around the SDK message context and clients, so the
     * rest of the class uses only these calls.
     */
    public interface IReceivedMessageContext
    {
        ServiceBusReceivedMessage getMessage();

        void complete();

        void abandon();
    }

    public interface IProcessorClient
    {
        void start();

        void close();
    }

    public interface ISenderClient
    {
        void close();

        Mono<Void> sendMessage(ServiceBusMessage message);
    }

    private static final Log LOG = Log.makeLog();

    private final CCAwareLogic logic;

    private final CCInstance instance;

    private final ScheduledExecutorService executor;

    /**
     * sender, processor and their tokens are written inside synchronized(this). The refresh checks
     * and sendMessage read them without the lock.
     */
    private ISenderClient sender;
    private SasToken senderToken;
    private IProcessorClient processor;
    private SasToken processorToken;
    /**
     * Set while a sender token fetch is pending and cleared only after a successful swap. While it
     * is set, further refresh requests are ignored, which includes the whole span of ten-second
     * retries.
     */
    private final AtomicBoolean gettingSender = new AtomicBoolean();
    private final AtomicBoolean gettingProcessor = new AtomicBoolean();
    private ScheduledFuture<?> processorRefreshTask;
    private ScheduledFuture<?> senderRefreshTask;
    /**
     * Volatile because the token callbacks check it outside the lock.
     */
    private volatile boolean closed;
    /**
     * Keyed by device serial number, which is matched against command.deviceId when a message
     * arrives.
     */
    private final Map<String, CCAwareDeviceProxyListener> listeners = new ConcurrentHashMap<>();
    private final Object listenersLock = new Object();

    /**
     * Private so that construction goes through create, which always runs init.
     */
    private ServiceBusHandler(CCAwareLogic logic, ScheduledExecutorService executor, CCInstance instance)
    {
        this.logic = logic;
        this.executor = executor;
        this.instance = instance;
    }

    public static ServiceBusHandler create(CCAwareLogic logic, ScheduledExecutorService executor, CCInstance instance)
    {
        ServiceBusHandler serviceBusHandler = new ServiceBusHandler(logic, executor, instance);
        serviceBusHandler.init();
        return serviceBusHandler;
    }

    /**
     * Both tasks start with zero delay, so the first token fetches begin immediately while both
     * tokens are still null.
     */
    void init()
    {
        processorRefreshTask = executor.scheduleAtFixedRate(() ->
        {
            // Example: a check that finds twelve minutes left does nothing, and the next check
            // five minutes later finds seven minutes left and refreshes. The ten-minute margin is
            // larger than the five-minute period, so a token is always replaced before it expires.
            if (processorToken == null || processorToken.willExpireWithinMins(10))
            {
                refreshProcessor();
            }
        }, 0, 5, TimeUnit.MINUTES);
        senderRefreshTask = executor.scheduleAtFixedRate(() ->
        {
            if (senderToken == null || senderToken.willExpireWithinMins(10))
            {
                refreshSender();
            }
        }, 0, 5, TimeUnit.MINUTES);
    }

    private void refreshSender()
    {
        // getAndSet returns the previous value, so only the caller that moves the flag from false
        // to true submits the update.
        if (gettingSender.getAndSet(true))
        {
            return;
        }
        executor.submit(this::updateSender);
    }

    void refreshProcessor()
    {
        if (gettingProcessor.getAndSet(true))
        {
            return;
        }
        executor.submit(this::updateProcessor);
    }

    /**
     * Requests a listen token, then replaces the running processor with one built from that token.
     */
    void updateProcessor()
    {
        logic.getSasToken(instance,
            ResourceType.servicebus,
            AccessType.listen,
            result ->
            {
                // Once the handler is closed, a late token result is dropped and the flag stays
                // set, so no new fetch starts.
                if (closed)
                {
                    return;
                }
                if (result.failed())
                {
                    LOG.warn("Failed to acquire token for service bus processor. Rescheduling...");
                    // The retry reuses the same pending flag, so scheduled checks do not start a
                    // parallel fetch.
                    executor.schedule(this::updateProcessor, 10, TimeUnit.SECONDS);
                    return;
                }
                SasToken sasToken = result.result().token;
                IProcessorClient newProcessor = buildServiceBusProcessorClient(sasToken);
                IProcessorClient oldProcessor;
                // Holding the lock that close also takes means close cannot run between the closed
                // check and the swap. A processor built during shutdown is closed here and never
                // started.
                synchronized (this)
                {
                    if (closed)
                    {
                        newProcessor.close();
                        return;
                    }
                    oldProcessor = this.processor;
                    this.processor = newProcessor;
                    this.processorToken = sasToken;
                    LOG.info("starting processor");
                    // The new processor starts while the old one is still running, so both may
                    // receive messages for a short time until the old one is closed below.
                    processor.start();
                }
                if (oldProcessor != null)
                {
                    oldProcessor.close();
                }
                gettingProcessor.set(false);
            });
    }

    /**
     * PEEK_LOCK together with disabled auto-complete keeps each message locked until
     * processMessage calls complete or abandon. The topic and subscription names come from the
     * token.
     */
    IProcessorClient buildServiceBusProcessorClient(SasToken sasToken)
    {
        ServiceBusProcessorClient client = new ServiceBusClientBuilder()
            .connectionString(sasToken.toConnectionString())
            .processor()
            .topicName(sasToken.resourceName())
            .subscriptionName(sasToken.subscriptionName())
            .receiveMode(ServiceBusReceiveMode.PEEK_LOCK)
            .disableAutoComplete()
            .processMessage(context -> processMessage(new IReceivedMessageContext()
            {
                @Override
                public ServiceBusReceivedMessage getMessage()
                {
                    return context.getMessage();
                }

                @Override
                public void complete()
                {
                    context.complete();
                }

                @Override
                public void abandon()
                {
                    context.abandon();
                }
            }))
            .processError(this::processError)
            .buildProcessorClient();
        return new IProcessorClient()
        {
            @Override
            public void start()
            {
                client.start();
            }

            @Override
            public void close()
            {
                client.close();
            }
        };
    }

    /**
     * Follows the same pattern as updateProcessor with a send token, but a sender needs no start
     * call before use.
     */
    void updateSender()
    {
        logic.getSasToken(instance,
            ResourceType.servicebus,
            AccessType.send,
            result ->
            {
                if (closed)
                {
                    return;
                }
                if (result.failed())
                {
                    LOG.warn("Failed to acquire token for service bus sender. Rescheduling...");
                    executor.schedule(this::updateSender, 10, TimeUnit.SECONDS);
                    return;
                }
                SasToken sasToken = result.result().token;
                ISenderClient newSender = buildServiceBusSenderClient(sasToken);
                ISenderClient oldSender;
                synchronized (this)
                {
                    if (closed)
                    {
                        newSender.close();
                        return;
                    }
                    oldSender = this.sender;
                    this.sender = newSender;
                    this.senderToken = sasToken;
                }
                if (oldSender != null)
                {
                    oldSender.close();
                }
                gettingSender.set(false);
            });
    }

    /**
     * The sender targets a queue named by the token's resourceName, whereas the processor reads a
     * topic subscription.
     */
    ISenderClient buildServiceBusSenderClient(SasToken sasToken)
    {
        ServiceBusSenderAsyncClient client = new ServiceBusClientBuilder()
            .connectionString(sasToken.toConnectionString())
            .sender()
            .queueName(sasToken.resourceName())
            .buildAsyncClient();
        return new ISenderClient()
        {
            @Override
            public void close()
            {
                client.close();
            }

            @Override
            public Mono<Void> sendMessage(ServiceBusMessage message)
            {
                return client.sendMessage(message);
            }
        };
    }

    /**
     * Stops the refresh tasks and closes the sender and the processor. Before the first successful
     * token fetch the processor is null and this call throws.
     */
    public void close()
    {
        synchronized (this)
        {
            closed = true;
            processorRefreshTask.cancel(false);
            senderRefreshTask.cancel(false);
            if (sender != null)
            {
                sender.close();
            }
            processor.close();
        }
    }

    /**
     * A second registration for the same serial number replaces the earlier listener.
     */
    public void addMessageListener(DeviceController device, CCAwareDeviceProxyListener listener)
    {
        synchronized (listenersLock)
        {
            listeners.put(device.getSerialNumber(), listener);
        }
    }

    public synchronized void removeMessageListener(DeviceController device)
    {
        synchronized (listenersLock)
        {
            listeners.remove(device.getSerialNumber());
        }
    }

    String getMessageBody(IReceivedMessageContext context)
    {
        // The body is read as a string and deserialized by the caller
        return context.getMessage().getBody().toString();
    }

    /**
     * A message is completed once a listener is found and its work is queued, before that work
     * runs, so an exception inside the listener is only logged and the message is not redelivered.
     * Parse errors, another customer's messages and unknown devices all fall through to abandon,
     * which releases the lock so the message can be delivered again.
     */
    void processMessage(IReceivedMessageContext context)
    {
        try
        {
            String body = getMessageBody(context);

            StreamCommandAdto command = MetadataGsonBuilder.getCCAwareGson().fromJson(body, StreamCommandAdto.class);
            // Commands addressed to a different customer are not handled and end up abandoned.
            if (StringUtil.areEqual(instance.getCustomerId(), command.customerId))
            {
                CCAwareDeviceProxyListener listener = listeners.get(command.deviceId);
                if (listener != null)
                {
                    executor.submit(() ->
                    {
                        try
                        {
                            // A null requestType makes the switch throw, and the catch below logs
                            // it. Request types not listed here are completed without any action.
                            switch (command.requestType)
                            {
                                case Stream:
                                    // Only Stream checks requestData for null; its
                                    // videoStreamingEnabled flag decides between starting and
                                    // stopping the stream.
                                    if (command.requestData != null)
                                    {
                                        if (command.requestData.videoStreamingEnabled)
                                        {
                                            listener.stream(command.requestData);
                                        }
                                        else
                                        {
                                            listener.stopStream(command.requestData);
                                        }
                                    }
                                    else
                                    {
                                        LOG.warn("Missing request data in command for device %s", command.deviceId);
                                    }
                                    break;
                                case PresenceRequest:
                                    listener.presenceRequest();
                                    break;
                                case SdpAnswer:
                                    // requestData is passed as it is, with no null check.
                                    listener.sdpAnswer(command.requestData);
                                    break;
                            }
                        }
                        catch (Throwable t)
                        {
                            LOG.error(t, "Failed to process Aware service bus message");
                        }
                    });
                    LOG.info("Processed %s message for device %s", command.requestType, command.deviceId);
                    context.complete();
                    return;
                }
            }
        }
        catch (Throwable e)
        {
            LOG.warn("Unable to parse message : %s", e.getMessage());
        }
        // Reached on every path that did not complete the message.
        context.abandon();
    }

    /**
     * Errors are only logged, and the processor is neither rebuilt nor restarted here.
     */
    void processError(ServiceBusErrorContext context)
    {
        LOG.warn("Service bus processor raised an error : %s", context.getException().getMessage());
    }

    /**
     * The response carries this instance's customer id alongside the device and camera ids. The
     * sender is read once into a local variable, so a swap during the call does not affect it. If
     * no sender has been built yet, the handler fails immediately.
     */
    public void sendMessage(StreamCommandReponseType responseType, String deviceSerial, String cameraId, String data,
        ResultHandler<Void> handler)
    {
        StreamCommandResponseAdto response = new StreamCommandResponseAdto();
        response.responseType = responseType;
        response.responseData = data;
        response.customerId = instance.getCustomerId();
        response.deviceId = deviceSerial;
        response.cameraId = cameraId;
        ServiceBusMessage message = new ServiceBusMessage(MetadataGsonBuilder.getCCAwareGson().toJson(response));
        ISenderClient currentSender = sender;
        if (currentSender == null)
        {
            handler.handle(AsyncResult.failedResult(new IllegalStateException("Service bus sender is not ready")));
            return;
        }
        // The Mono emits no items, so the value consumer does nothing. Success is reported on
        // completion and failure on error, with the handler called by Reactor's signal and not on
        // the caller's thread.
        currentSender.sendMessage(message).subscribe(unused ->
        {
        }, error -> handler.handle(AsyncResult.failedResult(error)), () -> handler.handle(AsyncResult.succeededResult()));
    }

    /**
     * Sends a CommandResponse with responseData "OK", plus the error source and message, along the
     * same path as sendMessage, including the immediate failure when no sender exists.
     */
    public void sendError(String source, String errorMessage, String deviceSerial, String cameraId,
        ResultHandler<Void> handler)
    {
        StreamCommandErrorAdto response = new StreamCommandErrorAdto();
        response.responseType = StreamCommandReponseType.CommandResponse;
        response.responseData = "OK";
        response.source = source;
        response.message = errorMessage;
        response.customerId = instance.getCustomerId();
        response.deviceId = deviceSerial;
        response.cameraId = cameraId;
        ServiceBusMessage message = new ServiceBusMessage(MetadataGsonBuilder.getCCAwareGson().toJson(response));
        ISenderClient currentSender = sender;
        if (currentSender == null)
        {
            handler.handle(AsyncResult.failedResult(new IllegalStateException("Service bus sender is not ready")));
            return;
        }
        currentSender.sendMessage(message).subscribe(unused ->
        {
        }, error -> handler.handle(AsyncResult.failedResult(error)), () -> handler.handle(AsyncResult.succeededResult()));
    }
}
