package com.ez.keeper.binding;

import com.ez.keeper.client.cache.CacheEvent;
import com.ez.keeper.client.cache.LocalCache;

import java.util.List;

/**
 * An mapper is used for object mapping and notify mechanism.
 */
public interface ObjectMapper {

   public enum Operation {
      DataUpdate, ChildrenUpdate, Deleted
   }

   boolean accept(CacheEvent e);

   List<ObjectDescriptor> initialize(String rootPath, LocalCache cache);

   /**
    * A null return means nothing changed. The session logs an exception and goes on with the other
    * mappers.
    */
   ObjectDescriptor notify(CacheEvent e, LocalCache cache);

}
