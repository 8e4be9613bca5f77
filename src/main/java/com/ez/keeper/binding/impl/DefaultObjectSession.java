/*
 * Turns changes in cached tree nodes into object events. Registering a mapper creates a LocalCache
 * at its root path and attaches one shared cache listener. It then runs the mapper's initialize,
 * and the resulting descriptors fill the objects map. Each later cache event goes to the mappers
 * whose root covers the node and that accept it. Their notify results are compared with the
 * objects map to choose Created, Updated or Deleted, and listeners are called with that event. The
 * mappers, listeners and objects collections each have their own lock, while register, unregister
 * and close also lock the session itself.
 */
package com.ez.keeper.binding.impl;

import com.ez.keeper.binding.ObjectDescriptor;
import com.ez.keeper.binding.ObjectEvent;
import com.ez.keeper.binding.ObjectId;
import com.ez.keeper.binding.ObjectListener;
import com.ez.keeper.binding.ObjectMapper;
import com.ez.keeper.binding.ObjectSession;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.cache.CacheEvent;
import com.ez.keeper.client.cache.CacheListener;
import com.ez.keeper.client.cache.LocalCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultObjectSession implements ObjectSession {

   private static final Logger L = LoggerFactory.getLogger(DefaultObjectSession.class);

   /**
    * Used only to create each mapper's cache.
    */
   private final ZkSession session;

   /*
    * key=objectMapperName,<br>
    * value=mapper info.
    */
   private final HashMap<String, MapperInfo> mappers = new HashMap<String, MapperInfo>();

   /**
    * The one listener attached to every cache this session creates, and detached before that cache
    * is destroyed.
    */
   private final CacheListener cacheListener = new CacheListenerImpl();

   // Key : object identifier.
   private final Map<ObjectId, Object> objects = new HashMap<ObjectId, Object>();

   /**
    * A set, so registering the same listener twice still gives a single call per event.
    */
   private final HashSet<ObjectListener> listeners = new HashSet<ObjectListener>();

   /**
    * Volatile because registerListener and unregisterListener read it without taking the session
    * lock.
    */
   private volatile boolean closed;

   public DefaultObjectSession(ZkSession session) {
      if (session == null) throw new IllegalArgumentException("session");
      this.session = session;
   }

   public synchronized void registerObjectMapper(String name, String rootPath, ObjectMapper mapper) {
      if (closed) throw new IllegalStateException("Closed.");
      if (name == null) throw new IllegalArgumentException("name");
      if (rootPath == null) throw new IllegalArgumentException("rootPath");
      if (mapper == null) throw new IllegalArgumentException("mapper");

      // This early check avoids creating a cache for a name that is already taken.
      synchronized (mappers) {
         if (mappers.containsKey(name)) {
            throw new IllegalArgumentException("Already registered: " + name);
         }
      }

      // The cache is created outside the mappers lock, so that lock is not held while the cache is
      // built.
      LocalCache cache = LocalCache.create(session, rootPath, name);

      MapperInfo mi;

      synchronized (mappers) {

         // The cache was created outside the lock, so check again for a concurrent registration.
         if (mappers.containsKey(name)) {

            L.debug("Cache {} already registered, destroying...", name);

            try {
               cache.destroy();
            } catch (Exception ex) {
               L.error("Can't destroy cache {}.", name, ex);
            }

            throw new IllegalArgumentException("Already registered: " + name);
         }

         // The listener is attached only after the name check passes, so a cache that is thrown
         // away never forwards events.
         cache.registerListener(cacheListener);

         mi = new MapperInfo(rootPath, mapper, name, cache);

         mappers.put(name, mi);
      }

      // Runs after the mapper is in the map and outside the mappers lock, so the mapper's initial
      // objects reach listeners as events.
      initializeObjectMapper(mi);
   }

   public synchronized void unregisterObjectMapper(String name) {
      if (closed) throw new IllegalStateException("Closed.");

      MapperInfo mi = null;

      synchronized (mappers) {
         mi = mappers.remove(name);
      }

      if (mi == null) {
         L.debug("Mapper not registered: " + name);
      } else {
         // Only the cache is torn down; entries in the objects map are left as they are.
         destroy(mi);
      }
   }

   public void registerListener(ObjectListener l) {
      if (closed) throw new IllegalStateException("Closed.");

      synchronized (listeners) {
         listeners.add(l);
      }
   }

   public void unregisterListener(ObjectListener l) {
      if (closed) throw new IllegalStateException("Closed.");

      synchronized (listeners) {
         listeners.remove(l);
      }
   }

   /**
    * Does not check closed itself, so a second call finds the map empty and only sets the flag
    * again.
    */
   public synchronized void close() {
      try {
         Map<String, MapperInfo> ms;

         synchronized (mappers) {
            // A snapshot lets each cache be destroyed without holding the mappers lock; each entry
            // is then removed one at a time.
            ms = (Map<String, MapperInfo>) mappers.clone();
         }

         Iterator<Map.Entry<String, MapperInfo>> it = ms.entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry<String, MapperInfo> e = it.next();
            destroy(e.getValue());
            synchronized (mappers) {
               mappers.remove(e.getKey());
            }
         }
      } finally {
         // Set in finally, so later register and listener calls fail even if teardown threw.
         closed = true;
      }
   }

   /**
    * Errors are logged rather than thrown, so close keeps destroying the remaining caches after
    * one fails.
    */
   private void destroy(MapperInfo mi) {
      try {
         mi.cache.unregisterListener(cacheListener);
         mi.cache.destroy();
      } catch (Exception ex) {
         L.error("Can't destroy " + mi.name, ex);
      }
   }

   private void onCacheChanged(CacheEvent e) {
      L.trace("Cached changed: " + e);

      List<MapperInfo> targets = findInterested(e);

      updateObjects(e, targets);
   }

   /**
    * If initialize throws, the error is logged and the mapper adds no objects. Each descriptor is
    * handled like an event, so new ids produce Created events.
    */
   private void initializeObjectMapper(MapperInfo mi) {
      List<ObjectDescriptor> odl = null;

      try {
         odl = mi.mapper.initialize(mi.rootPath, mi.cache);
      } catch (Exception ex) {
         L.error("", ex);
      }

      if (odl != null) {
         for (ObjectDescriptor od : odl) {
            updateObjects(od, mi);
         }
      }
   }

   /**
    * Each target mapper is asked in turn. A null descriptor means that mapper reports no object
    * change, and a mapper that throws is logged and skipped.
    */
   private void updateObjects(CacheEvent e, List<MapperInfo> targets) {
      for (MapperInfo mi : targets) {
         ObjectDescriptor od = null;

         try {
            od = mi.mapper.notify(e, mi.cache);
         } catch (Exception ex) {
            L.error("Unexpected error.", ex);
         }

         if (od != null) {
            updateObjects(od, mi);
         }
      }
   }

   /**
    * Example: id X is absent and a descriptor brings A, so Created is sent with [A] and A is
    * stored. Then B arrives, giving Updated with [B, A]. Then a deleted descriptor gives Deleted
    * with []. A deleted descriptor for an absent id only logs a warning. A null object is stored
    * as null, so the next descriptor for that id is again reported as Created.
    */
   private void updateObjects(ObjectDescriptor od, MapperInfo mi) {
      L.trace("Notify mapper: " + mi.name);

      // Listeners run while this lock is held, so they receive events in the same order the map
      // changed.
      synchronized (objects) {
         if (od.isDeleted()) {
            Object old = objects.remove(od.getId());

            if (old == null) {
               L.warn("Deleted object not registered: " + od.getId());
            } else {
               L.debug("Object deleted: " + od.getId());
               notifyListeners(new ObjectEvent(ObjectEvent.Type.Deleted, od.getId(), Collections.emptyList()));
            }

         } else {
            Object old = objects.get(od.getId());

            if (old == null) {
               L.debug("Object created: " + od.getId());
               notifyListeners(new ObjectEvent(ObjectEvent.Type.Created, od.getId(), Collections.singletonList(od
                     .getObject())));
            } else {
               L.debug("Object updated: " + od.getId());
               // args: new object first, then the previous one
               notifyListeners(new ObjectEvent(ObjectEvent.Type.Updated, od.getId(), new ArrayList<Object>() {
                  {
                     add(od.getObject());
                     add(old);
                  }
               }));
            }

            objects.put(od.getId(), od.getObject());
         }
      }
   }

   /**
    * Listeners are called from a snapshot, so they can register or unregister during a callback,
    * and one that throws does not stop the others.
    */
   private void notifyListeners(ObjectEvent e) {
      Set<ObjectListener> ll;

      synchronized (listeners) {
         ll = (Set<ObjectListener>) listeners.clone();
      }

      for (ObjectListener l : ll) {
         try {
            l.notify(e);
         } catch (Exception ex) {
            L.error("Unexpected error.", ex);
         }
      }
   }

   /**
    * A mapper is chosen only when ZkPath.relative2 of its root path and the event's node is
    * non-null and its accept returns true. If accept throws, that mapper is logged and left out.
    * Mappers come in HashMap order, so their order is not defined.
    */
   private List<MapperInfo> findInterested(CacheEvent e) {
      List<MapperInfo> r = new LinkedList<MapperInfo>();

      String node = e.getNode();

      Map<String, MapperInfo> ms;

      synchronized (mappers) {
         ms = (Map<String, MapperInfo>) mappers.clone();
      }

      for (MapperInfo mi : ms.values()) {
         String relative = ZkPath.relative2(mi.rootPath, node);

         if (relative != null) {
            try {
               if (mi.mapper.accept(e)) {
                  r.add(mi);
               }
            } catch (Exception ex) {
               L.error("Unexpected error.", ex);
            }
         }
      }

      return r;
   }

   /**
    * Links a registration name to its root path, its mapper and the cache created for it. The
    * session keeps one per registered name.
    */
   private static class MapperInfo {

      final String rootPath;
      final ObjectMapper mapper;
      final String name;
      final LocalCache cache;

      public MapperInfo(String rootPath, ObjectMapper mapper, String name, LocalCache cache) {
         this.rootPath = rootPath;
         this.mapper = mapper;
         this.name = name;
         this.cache = cache;
      }

   }

   /**
    * Forwards each cache change to the session; the same instance is shared by every cache.
    */
   private class CacheListenerImpl implements CacheListener {

      public void onCacheChanged(CacheEvent e) {
         DefaultObjectSession.this.onCacheChanged(e);
      }
   }

}
