package com.ez.keeper.binding;

/**
 * A listener wait for object change event.
 */
public interface ObjectListener {

   /**
    * Handle the object event.
    */
   void notify(ObjectEvent e);
   
}
