package com.ez.keeper.client.cache;

import com.ez.keeper.binding.ObjectMapper.Operation;
import com.ez.keeper.client.ZkSession;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.WatcherType;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A copy of the subtree under a root path, the root included, kept current by a persistent
 * recursive watch. Each change first updates the copy, then reaches every registered listener.
 */
public final class LocalCache {

   private static final Logger L = LoggerFactory.getLogger(LocalCache.class);

   private final ZooKeeper zk;
   private final String rootPath;
   private final String name;

   // key=path, value=data of each cached node.
   private final TreeMap<String, byte[]> nodes = new TreeMap<String, byte[]>();

   private final List<CacheListener> listeners = new CopyOnWriteArrayList<CacheListener>();

   private final Watcher watcher = this::process;

   private LocalCache(ZooKeeper zk, String rootPath, String name) {
      this.zk = zk;
      this.rootPath = rootPath;
      this.name = name;
   }

   /**
    * Returns with the subtree already read. A root that is not there yet gives an empty cache that
    * fills when the root appears.
    */
   public static LocalCache create(ZkSession session, String rootPath, String name) {
      LocalCache cache = new LocalCache(session.getZooKeeper(), rootPath, name);
      cache.start();
      return cache;
   }

   public void registerListener(CacheListener l) {
      listeners.add(l);
   }

   public void unregisterListener(CacheListener l) {
      listeners.remove(l);
   }

   /**
    * The data of a cached node; null when it has none or is not cached.
    */
   public synchronized byte[] getData(String path) {
      return nodes.get(path);
   }

   /**
    * The names of a cached node's children.
    */
   public synchronized List<String> getChildren(String path) {
      List<String> r = new ArrayList<String>();
      for (String p : nodes.keySet()) {
         if (!p.equals(path) && parent(p).equals(path)) r.add(p.substring(p.lastIndexOf('/') + 1));
      }
      return r;
   }

   /**
    * Removes the watch. After it, no listener hears from this cache.
    */
   public synchronized void destroy() {
      listeners.clear();
      try {
         zk.removeWatches(rootPath, watcher, WatcherType.Any, true);
      } catch (KeeperException | InterruptedException ex) {
         throw new IllegalStateException("Can't destroy cache " + name, ex);
      }
   }

   /**
    * The watch is set before the first read, so no change falls between the two. Events wait for
    * the lock and read the node again, so they mend what the read saw before them.
    */
   private synchronized void start() {
      try {
         zk.addWatch(rootPath, watcher, AddWatchMode.PERSISTENT_RECURSIVE);
         load(rootPath);
      } catch (KeeperException | InterruptedException ex) {
         throw new IllegalStateException("Can't create cache " + name, ex);
      }
   }

   private void load(String path) throws KeeperException, InterruptedException {
      try {
         nodes.put(path, zk.getData(path, false, null));
         for (String child : zk.getChildren(path, false)) {
            load(path.equals("/") ? "/" + child : path + "/" + child);
         }
      } catch (KeeperException.NoNodeException ex) {
         // Not there: the watch tells when it appears.
      }
   }

   private synchronized void process(WatchedEvent e) {
      String path = e.getPath();

      switch (e.getType()) {
      case NodeCreated:
      case NodeDataChanged:
         byte[] data;
         try {
            data = zk.getData(path, false, null);
         } catch (KeeperException.NoNodeException ex) {
            return; // Deleted since: its NodeDeleted event follows.
         } catch (KeeperException | InterruptedException ex) {
            L.error("Can't read {} of cache {}.", path, name, ex);
            return;
         }
         boolean appeared = !nodes.containsKey(path);
         nodes.put(path, data);
         fire(path, Operation.DataUpdate);
         if (appeared) fireParent(path);
         break;
      case NodeDeleted:
         if (nodes.containsKey(path)) {
            nodes.remove(path);
            fire(path, Operation.Deleted);
            fireParent(path);
         }
         break;
      default:
      }
   }

   private void fireParent(String path) {
      String parent = parent(path);
      if (nodes.containsKey(parent)) fire(parent, Operation.ChildrenUpdate);
   }

   private void fire(String path, Operation operation) {
      CacheEvent e = new CacheEvent(path, operation);
      for (CacheListener l : listeners) {
         l.onCacheChanged(e);
      }
   }

   private static String parent(String path) {
      return path.substring(0, Math.max(path.lastIndexOf('/'), 1));
   }

}
