package com.ibm.lf.cadk.ui;

import com.ibm.lf.cadk.core.Event;
import com.ibm.lf.cadk.core.EventCallback;
import com.ibm.lf.cadk.unibus.OutMethodReturnMessage;
import com.ibm.lf.cadk.unibus.UniBusClient;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>WidgetDispatcher</code> class acts as the handler to requests targeting SUIL widget
 * functions. Addon requests to execute functions in SUIL widgets initiate a WidgetRequestEvent in
 * the kernel that gets delivered to this dispatcher. Using the function name contained in the event
 * parameters, the dispatcher class searches for a registered handler and if found uses it to
 * process the request.
 */
public final class WidgetDispatcher implements EventCallback {
  /**
   * Every access goes through synchronized (widgetCallbacks), including callers of
   * getWidgetCallbacks.
   */
  private Map<String, WRHCounter> widgetCallbacks;
  private UniBusClient ubc;

  /**
   * Constructor for the class.
   *
   * @param client the local UniBus client instance.
   */
  public WidgetDispatcher(UniBusClient client) {
    widgetCallbacks = new HashMap<String, WRHCounter>();
    ubc = client;
  }

  /**
   * Implementation of the EventCallback receive method used to deliver events from the kernel.
   *
   * @param kernelEvent event to be processed
   */
  public void receive(Event kernelEvent) {
    // Events of any other type are ignored without a reply.
    if (kernelEvent instanceof WidgetRequestEvent) {
      WidgetRequestEvent event = (WidgetRequestEvent) kernelEvent;
      WidgetRequestHandler target = null;
      // Only the lookup is under the lock, so a slow handler does not block add or remove. A
      // handler removed concurrently may still run once.
      synchronized (widgetCallbacks) {
        // do we know about this method?
        WRHCounter temp = widgetCallbacks.get(event.getFunctionName());
        if (temp != null) {
          target = temp.getHandler();
        }
      }
      // An unknown function name sends no reply message at all.
      if (target != null) {
        // invoke the widget and fetch the result
        String result = target.handleRequest(event.getParameters());

        // since we take care of casting the result to string, no exception
        // should be thrown and we proceed directly to dispatching the response
        // message
        ubc.sendMessage(new OutMethodReturnMessage(event.getSender(), event.replySerial(), result));
      }
    }
  }

  /**
   * Adds support for a list of SUIL functions. Registers the function name and the callback
   * handlers used to process the requests.
   *
   * @param handler the object containing the functions handlers.
   */
  public void addFunction(WidgetRequestHandler handler) {
    synchronized (widgetCallbacks) {
      String funcName = handler.getFunctionName();
      WRHCounter temp = widgetCallbacks.get(funcName);
      if (temp == null) {
        // First registration for a name creates the entry with count 1.
        widgetCallbacks.put(handler.getFunctionName(), new WRHCounter(handler));
      } else {
        // Duplicate names only raise the count; the handler passed here is not stored.
        temp.incrementCount();
        widgetCallbacks.put(handler.getFunctionName(), temp);
      }
    }
  }

  /**
   * Removes a list of supported SUIL functions.
   *
   * @param functionName widget name to remove from the list
   */
  public void checkAndRemoveFunction(String functionName) {
    synchronized (widgetCallbacks) {
      WRHCounter temp = widgetCallbacks.get(functionName);
      if (temp == null) {
        // Removing an unknown name is a no-op.
        return;
      }
      temp.decrementCount();
      // The entry is dropped only when the last registration is removed. For example, two adds and
      // one remove keep it.
      if (temp.isCountZero()) {
        widgetCallbacks.remove(functionName);
      } else {
        widgetCallbacks.put(functionName, temp);
      }
    }
  }

  /**
   * Returns the live map, not a copy; synchronize on it before reading or changing it.
   */
  Map<String, WRHCounter> getWidgetCallbacks() {
    return widgetCallbacks;
  }
}
