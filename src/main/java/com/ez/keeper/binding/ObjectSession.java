/*
 * Manages named mappers bound to root paths, and the listeners told of object changes.
 */
package com.ez.keeper.binding;

public interface ObjectSession {
   
   void registerObjectMapper(String name, String rootPath, ObjectMapper mapper);

   void unregisterObjectMapper(String name);

   void registerListener(ObjectListener l);

   void unregisterListener(ObjectListener l);
   
   void close();
}
