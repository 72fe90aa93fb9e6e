/*
 * Evaluates the XPath expression of each queued TextVP on one daemon thread, which the first add
 * starts, and hands the text back to the Swing event dispatch thread. execute reuses a single
 * ExprContextImpl and resets it before each evaluation. A gadget's text is updated only when the
 * result differs from its current text and the gadget still has a root. isPreferredFor decides
 * from a preference and the document URL whether this asynchronous path applies.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.ElementView;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

/**
  A single thread evaluates the XPath expressions which determine the text 
  of gadgets. This ensures that ObdeLio XML Editor remains responsive 
  while evaluating these XPath expressions.
*/
final
class AsyncXPathText
{
   private AsyncXPathText()
   {}

   public static void 
   add(TextVP vp)
   {
      try {
         // The queue is unbounded; if interrupted, the view is not queued and no thread is
         // started.
         queue.put(vp);
      } catch (InterruptedException ex) {
         return;
      }
     
      if (dequeueThread == null) {
         exprContext = new ExprContextImpl();

         dequeueThread = new Thread
            (new Runnable() {
                  public void run()
                  {
                     for ( ;; ) {
                        if (queue.peek() == null) {
                        }

                        TextVP vp = null;

                        // Interrupts are swallowed so the loop keeps serving the queue.
                        for ( ;; ) {
                           try {
                              vp = queue.take();
                              break;
                           } catch (InterruptedException ex) {}
                        }

                        execute(vp);
                     }
                  } 
               }, "AsyncXPathText.dequeueThread");
         dequeueThread.setDaemon(true);
         dequeueThread.start();
      }
   }

   private static void
   execute(TextVP textVP)
   {
      // Stays empty when the element view has no element or the expression throws EvalException,
      // so such a gadget ends up with an empty label.
      String newText = "";

      try {
         Element element = textVP.getElementView().getElement();
         if (element != null) {
            exprContext.reset();
            newText = textVP.getXPath().eval(element, exprContext);
         }
      } catch (EvalException ex) {
      }

      // Equal text posts nothing to the event thread.
      if (!newText.equals(textVP.getText())) {
         final String finalText = newText;

         SwingUtilities.invokeLater
            (new Runnable() { 
                  public void run() {
                     // Every TextVP given to add must also be a Gadget for this cast; a gadget
                     // that has lost its root by the time the task runs keeps its old text.
                     if (((Gadget) textVP).getRoot() != null) {
                        // Display new label.
                        textVP.updateText(finalText);
                     }
                  } 
               });
      }
   }

   public static void
   remove(TextVP vp)
   {
      // Drops a pending evaluation; has no effect once the view has been taken.
      queue.remove(vp);
   }

   // ---

   public static
   interface TextVP 
   {
      /**
         The "currentNode" for evaluating StringExpr.
       */
      public ElementView getElementView();

      public StringExpr getXPath();

      public String getText();

      public void updateText(String newText);
   }

   // ---

   private static LinkedBlockingQueue<TextVP> queue = 
      new LinkedBlockingQueue<TextVP>();

   /** Used within the dequeue thread only. */
   private static ExprContextImpl exprContext;

   private static Thread dequeueThread;

   static void
   debug(String msg)
   {
      System.err.println("DEBUG AsyncXPathText(" + 
                         Thread.currentThread().getName() +
                         "): " + msg);
   }

   static final boolean debug = false;

   // ~~~

   private static Boolean asyncLabelLoading;

   public static final boolean
   isPreferredFor(Preferences prefs, URL url)
   {
      // Reads "asyncLabelLoading" on each call until it is "yes" or "no", then keeps that answer
      // for good; with any other value or none, evaluation is asynchronous only for URLs that are
      // not file URLs, so an unset preference and a file URL give false.
      if (asyncLabelLoading == null) {
         String pref = prefs.getString("asyncLabelLoading", null);
         if (pref != null) {
            if ("no".equals(pref)) {
               asyncLabelLoading = Boolean.FALSE;
            } else if ("yes".equals(pref)) {
               asyncLabelLoading = Boolean.TRUE;
            }
         }
      }

      // Identity comparison works because only Boolean.FALSE and Boolean.TRUE are ever assigned.
      if (asyncLabelLoading == Boolean.FALSE) {
         return false;
      } else if (asyncLabelLoading == Boolean.TRUE) {
         return true;
      }

      return !URLUtil.isFileURL(url);
   }
}
