package com.ez.keeper.client.cache;

import com.ez.keeper.binding.ObjectMapper.Operation;

/**
 * One change of a LocalCache: the full path of the node and the kind of change.
 */
public final class CacheEvent {

   private final String node;
   private final Operation operation;

   public CacheEvent(String node, Operation operation) {
      this.node = node;
      this.operation = operation;
   }

   public String getNode() {
      return node;
   }

   public Operation getOperation() {
      return operation;
   }

   public String toString() {
      return operation + " " + node;
   }

}
