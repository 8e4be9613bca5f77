package com.ez.keeper.example;

import com.ez.keeper.binding.ObjectDescriptor;
import com.ez.keeper.binding.ObjectId;
import com.ez.keeper.binding.ObjectMapper;
import com.ez.keeper.binding.ObjectSession;
import com.ez.keeper.binding.impl.DefaultObjectSession;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.cache.CacheEvent;
import com.ez.keeper.client.cache.LocalCache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The example: prints a line for each object event under a root path, until its standard input
 * ends. Each direct child of the root is an object: its id is the child's path, its object the
 * child's data as UTF-8 text.
 */
public final class WatchChildren {

   public static void main(String[] args) throws Exception {
      if (args.length != 2) {
         System.err.println("Usage: WatchChildren connectString rootPath");
         return;
      }

      ZkSession zk = new ZkSession(args[0], 30000);
      ObjectSession session = new DefaultObjectSession(zk);
      session.registerListener(e -> System.out.println(e.getType() + " " + e.getId() + " " + e.getArgs()));
      session.registerObjectMapper("children", args[1], new ChildMapper());

      while (System.in.read() != -1) {
      }

      session.close();
      zk.close();
   }

   /**
    * Maps each direct child of the root to its data as UTF-8 text.
    */
   public static class ChildMapper implements ObjectMapper {

      // Set by initialize; events before it are already in what initialize reads.
      private volatile String rootPath;

      public boolean accept(CacheEvent e) {
         String relative = rootPath == null ? null : ZkPath.relative2(rootPath, e.getNode());
         return e.getOperation() != Operation.ChildrenUpdate && relative != null && !relative.isEmpty()
               && relative.indexOf('/') < 0;
      }

      public List<ObjectDescriptor> initialize(String rootPath, LocalCache cache) {
         this.rootPath = rootPath;
         List<ObjectDescriptor> r = new ArrayList<ObjectDescriptor>();
         for (String child : cache.getChildren(rootPath)) {
            r.add(describe(rootPath.equals("/") ? "/" + child : rootPath + "/" + child, cache));
         }
         return r;
      }

      public ObjectDescriptor notify(CacheEvent e, LocalCache cache) {
         if (e.getOperation() == Operation.Deleted) return new ObjectDescriptor(new ObjectId(e.getNode()), null, true);
         return describe(e.getNode(), cache);
      }

      private static ObjectDescriptor describe(String path, LocalCache cache) {
         byte[] data = cache.getData(path);
         return new ObjectDescriptor(new ObjectId(path), data == null ? "" : new String(data, StandardCharsets.UTF_8));
      }
   }

}
