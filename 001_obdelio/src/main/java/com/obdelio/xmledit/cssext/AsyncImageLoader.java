/*
 * Queues AsyncImageContent objects and builds them one at a time on a single daemon thread, which
 * the first add starts. The thread takes each content in order and hands it the shared
 * AsyncImageCache through initContent. It clears that cache whenever it finds the queue empty, so
 * cached images last only as long as a burst of requests. remove lets a disposed content leave the
 * queue before it is built.
 */
package com.obdelio.xmledit.cssext;

import java.util.concurrent.LinkedBlockingQueue;

/**
  A single thread loads images referenced by gadgets. This ensures 
  that ObdeLio XML Editor remains responsive while loading images.
*/
final
class AsyncImageLoader
{
   private AsyncImageLoader()
   {}

   public static void 
   add(AsyncImageContent content)
   {
      try {
         // The queue is unbounded, so put never waits for room; if it is interrupted anyway, the
         // content is not queued and no thread is started.
         queue.put(content);
      } catch (InterruptedException ex) {
         return;
      }
     
      if (dequeueThread == null) {
         // The cache is created before the thread starts, so the thread never sees it null.
         imageCache = new AsyncImageCache();

         dequeueThread = new Thread
            (new Runnable() {
                  public void run()
                  {
                     for ( ;; ) {
                        // Checked before blocking: an empty queue means the current batch is
                        // finished.
                        if (queue.peek() == null) {
                           // imageCache no more needed.
                           imageCache.clear();
                        }

                        AsyncImageContent content = null;

                        // Interrupts are swallowed so the thread keeps waiting for the next
                        // content instead of ending.
                        for ( ;; ) {
                           try {
                              content = queue.take();
                              break;
                           } catch (InterruptedException ex) {}
                        }

                        // Eventually asks ImageViewportVP.refresh to modify
                        // ImageContent.imageView.
                        content.initContent(imageCache);
                     }
                  } 
               }, "AsyncImageLoader.dequeueThread");
         dequeueThread.setDaemon(true);
         dequeueThread.start();
      }
   }

   /**
      Called from AsyncImageContent.dispose.
    */
   public static void
   remove(AsyncImageContent content)
   {
      // Has no effect when the content was already taken or was never queued.
      queue.remove(content);
   }

   // ---

   private static LinkedBlockingQueue<AsyncImageContent> queue = 
      new LinkedBlockingQueue<AsyncImageContent>();

   private static AsyncImageCache imageCache;
   private static Thread dequeueThread;

   static void
   debug(String msg)
   {
      System.err.println("DEBUG AsyncImageLoader(" + 
                         Thread.currentThread().getName() +
                         "): " + msg);
   }

   static final boolean debug = false;
}
