/*
 * Receivers live in one static list; send calls each in turn, counts those returning true and
 * hands them a Gson serializer for the arguments.
 */
package com.pridavo.lormerex.core.boardcast;

import com.google.gson.Gson;

import java.util.concurrent.CopyOnWriteArrayList;

/** Sends named events with arguments to every registered receiver (e.g. running script engines). */
public class Broadcast {
    /**
     * Copy-on-write, so receivers can register or unregister during send while a send in progress
     * keeps iterating its snapshot; a receiver added twice is called twice.
     */
    private static final CopyOnWriteArrayList<BroadcastReceiver> receivers = new CopyOnWriteArrayList<>();
    private static final Gson GSON = new Gson();
    private static final BroadcastSerializer JSON = args -> {
        String[] json = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            json[i] = GSON.toJson(args[i]);
        }
        return json;
    };

    public static void registerListener(BroadcastReceiver receiver) {
        receivers.add(receiver);
    }

    public static void unregisterListener(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * For example, three receivers of which two return true give 2; with none registered the
     * result is 0.
     */
    public static int send(String eventName, Object... args) {
        int received = 0;
        for (BroadcastReceiver receiver : receivers) {
            if (receiver.onBroadcast(eventName, args, JSON)) {
                received++;
            }
        }
        return received;
    }

    public interface BroadcastReceiver {
        boolean onBroadcast(String eventName, Object[] args, BroadcastSerializer serializer);
    }

    public interface BroadcastSerializer {
        String[] searialize(Object[] args);
    }
}
