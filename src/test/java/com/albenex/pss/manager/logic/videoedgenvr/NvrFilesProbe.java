package com.albenex.pss.manager.logic.videoedgenvr;

import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Run as a tool in the started service's configuration (SupportResourceTest): the NVR link is licensed, so the
 * service does not offer it; this drives the NVR logic on the service's database as its resource does. Arguments:
 * an NVR id, then the start sequence numbers; for each start it asks for the NVR's files
 * (VideoEdgeNvrLogic.createNvrFilesForNewVideos) and prints "start S: " and their sequence numbers. The logic's
 * database contexts are the database tools' (ManageWithDb).
 */
public class NvrFilesProbe {

    public static void main(String[] args) throws Exception {
        try (ManageWithDb db = new ManageWithDb()) {
            VideoEdgeNvrLogic[] nvrLogic = new VideoEdgeNvrLogic[1];
            Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[] {Logic.class},
                    (proxy, method, arguments) -> switch (method.getName()) {
                        case "getOuterContext" -> db.createOuterContext();
                        case "getContext" -> db.createContext();
                        case "videoEdgeNvrLogic" -> nvrLogic[0];
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
            nvrLogic[0] = new VideoEdgeNvrLogic(logic, null);
            for (int i = 1; i < args.length; i++) {
                // in a joinable outer context, as VideoEdgeNvrResource.getFiles asks
                try (PssHibernateThreadContext ctxt = outerJoinableContext(db)) {
                    List<VideoEdgeNvrFile> files = nvrLogic[0].createNvrFilesForNewVideos(args[0], null, Long.parseLong(args[i]), null, logic);
                    System.out.println("start " + args[i] + ": "
                            + files.stream().map(f -> String.valueOf(f.getSequenceNumber())).collect(Collectors.joining(",")));
                    ctxt.commit();
                }
            }
        }
        System.exit(0);
    }

    /** The database tools open outer contexts that cannot be joined; the resource's is joinable. */
    private static PssHibernateThreadContext outerJoinableContext(ManageWithDb db) throws ReflectiveOperationException {
        Field field = ManageWithDb.class.getDeclaredField("db");
        field.setAccessible(true);
        PssDatabase database = (PssDatabase) field.get(db);
        PssHibernateThreadContext context = new PssHibernateThreadContext(database.dao,
                HibernateThreadContext.ThreadContextMode.OUTER_JOINABLE, false);
        HibernateSessionContext.pushContext(context, database.createSessionProvider());
        return context;
    }
}
