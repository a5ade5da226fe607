/*
 * Sends queued HTTP POST exchanges on one worker thread per instance and reports each result to
 * the exchange's listener. receive appends an exchange to the shared queue, and run takes
 * exchanges off it one at a time. run authenticates first when a session is needed, then calls
 * send. send writes the body, attaches the session cookie, maps the HTTP status to an application
 * code, and either buffers the response or hands over the open stream. When the session has
 * expired (code 401), run authenticates again and resends once, with the resending flag set. A
 * static registry maps network ids to instances, so createInstance returns an already started
 * connection for a known id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnectionTask extends NetworkConnection implements Runnable {
   /**
    * Running total of response bytes read into buffers; this code only ever increases it.
    */
   public int bytesRead = 0;
   private HttpConnection connection = null;
   private static Thread workerThread = null;
   /**
    * Maps the decimal string of a network id to the instance started for it; startWorker fills it
    * and createInstance reads it.
    */
   private static Hashtable connectionRegistry = new Hashtable();

   /**
    * The queue is created by startWorker, so startWorker must run before the first call here.
    */
   public final void receive(final HttpExchange exchange) {
      // Adds the exchange under the queue lock and wakes the worker. Once closed is set, new
      // exchanges are dropped.
      synchronized(this.queue) {
         if(!this.closed) {
            this.queue.addElement(exchange);
            this.queue.notify();
         }

      }
   }

   /**
    * Runs on the worker thread from run. The connection is stored in a field so that the watchdog
    * task can close it from the timer thread.
    */
   public final void send(final HttpExchange exchange) {
      DataInputStream dataIn = null;
      InputStream in = null;
      OutputStream out = null;
      DataOutputStream dataOut = null;
      TimerTask watchdog = null;

      try {
         // A positive watchdogDelay, in milliseconds, starts the watchdog and also turns on
         // connector timeouts.
         if(exchange.watchdogDelay > 0L) {
            AppLog.getInstance();
            AppLog.log(0, "Watchdog created for httpConn. Timeout: " + exchange.watchdogDelay);
            // closes the connection if the request is still running when the timeout expires
            watchdog = new TimerTask() {
               public final void run() {
                  // The field stays set for the worker, whose next call on the closed connection
                  // throws an IOException. Close errors are ignored.
                  Connection current = connection;
                  if(connection != null) {
                     try {
                        current.close();
                        AppLog.getInstance();
                        AppLog.log(0, "Watchdog closed httpConn!");
                     } catch (IOException e) {
                        ;
                     }

                  }
               }
            };
            // The watchdog is scheduled before Connector.open, so its delay also covers opening
            // the connection.
            timer.schedule(watchdog, exchange.watchdogDelay);
            AppLog.getInstance();
            AppLog.log(1, "Connection string " + exchange.url);
            this.connection = (HttpConnection)Connector.open(exchange.url, Connector.READ_WRITE, true);
         } else {
            AppLog.getInstance();
            AppLog.log(0, "http connector open !");
            AppLog.getInstance();
            AppLog.log(1, "Connection string " + exchange.url);
            this.connection = (HttpConnection)Connector.open(exchange.url, Connector.READ_WRITE, false);
         }

         if(this.connection != null) {
            AppLog.getInstance();
            AppLog.log(0, "processing http post");
            this.connection.setRequestMethod("POST");
            if(exchange.requestBody != null) {
               // The length is set from the byte count of the body before the output stream is
               // opened.
               this.connection.setRequestProperty("Content-Length", exchange.requestBody.length + "");
            }

            // The session token is looked up by the decimal string of the network type. When none
            // exists, the request goes out without a cookie.
            if(sessionIds.get(Integer.toString(networkType)) != null) {
               String sessionId = (String)sessionIds.get(Integer.toString(networkType));
               this.connection.setRequestProperty("COOKIE", "JSESSIONID=" + sessionId);
               AppLog.getInstance();
               AppLog.log(1, "SESSION ID set");
            } else {
               AppLog.getInstance();
               AppLog.log(1, "SESSION ID IS NULL");
            }

            out = this.connection.openOutputStream();
            dataOut = new DataOutputStream(out);
            if(exchange.requestBody != null) {
               long length = exchange.requestBody.length;
               dataOut.write(exchange.requestBody);
               // bytesSent is reset to zero after a completed exchange.
               bytesSent += length;
            }

            AppLog.getInstance();
            AppLog.log(0, "opening http input");
            in = this.connection.openInputStream();
            AppLog.getInstance();
            AppLog.log(0, "opening http Data stream");
            dataIn = new DataInputStream(in);
            // The status is read only after the body has been written and the input stream opened.
            int status = this.connection.getResponseCode();
            AppLog.getInstance();
            AppLog.log(0, "Got http response code ");
            // The codes set here are application codes, and several differ from the HTTP status.
            // For example, a 404 or 405 from the server reaches the listener as 402, a 407 as 405,
            // a 502 or 504 as 403, and any unlisted status as 406.
            switch(status) {
            case HttpConnection.HTTP_OK:
               exchange.responseCode = 200;
               break;
            case HttpConnection.HTTP_UNAUTHORIZED:
               AppLog.getInstance();
               AppLog.log(1, "Network error code : HTTP_UNAUTHORIZED");
               exchange.responseCode = 401;
               break;
            case HttpConnection.HTTP_FORBIDDEN:
               AppLog.getInstance();
               AppLog.log(1, "Network error code : HTTP_FORBIDDEN");
               exchange.responseCode = 403;
               break;
            case HttpConnection.HTTP_NOT_FOUND:
            case HttpConnection.HTTP_BAD_METHOD:
               exchange.responseCode = 402;
               break;
            case HttpConnection.HTTP_PROXY_AUTH:
               exchange.responseCode = 405;
               break;
            case HttpConnection.HTTP_INTERNAL_ERROR:
               exchange.responseCode = 500;
               break;
            case HttpConnection.HTTP_BAD_GATEWAY:
               AppLog.getInstance();
               AppLog.log(1, "Network error code : HTTP_BAD_GATEWAY");
               exchange.responseCode = 403;
               break;
            case HttpConnection.HTTP_GATEWAY_TIMEOUT:
               AppLog.getInstance();
               AppLog.log(1, "Network error code :HTTP_GATEWAY_TIMEOUT");
               exchange.responseCode = 403;
               break;
            default:
               AppLog.getInstance();
               AppLog.log(1, "HTTP error code: " + status);
               exchange.responseCode = 406;
            }
         } else {
            // When no connection is returned, the exchange gets 403, the same code as an I/O
            // failure.
            exchange.responseCode = 403;
         }

         // An aborted exchange skips both the body handling and the listener call, but the byte
         // counters are still reset.
         if(!exchange.aborted) {
            if(exchange.responseCode == 200) {
               // With bufferResponse the whole body is read into memory in 512-byte chunks. Otherwise
               // the open stream is handed to the caller.
               if(exchange.bufferResponse) {
                  // Each chunk builds a new array and copies the old data into it. For example, a
                  // 1200-byte body grows from 512 to 1024 to 1200 bytes. Reading stops at end of
                  // stream or when the exchange is aborted.
                  byte[] chunk = new byte[512];
                  byte[] data = new byte[0];
                  int read;

                  while(!exchange.aborted && (read = dataIn.read(chunk)) > 0) {
                     byte[] grown = new byte[data.length + read];
                     System.arraycopy(data, 0, grown, 0, data.length);
                     System.arraycopy(chunk, 0, grown, data.length, read);
                     data = grown;
                     this.bytesRead += read;
                     this.bytesReceived += read;
                  }

                  exchange.responseBody = data;
               } else {
                  exchange.responseStream = in;
               }
            }

            if(exchange.listener != null) {
               AppLog.getInstance();
               AppLog.log(0, "Calling network listener with response code " + exchange.responseCode);
               // A 401 reaches the listener only while resending is set, which happens during the
               // resend in run. At other times run handles 401 itself.
               if(exchange.responseCode != 401 || resending) {
                  exchange.listener.onEvent(exchange);
               }
            }
         }

         // The counters are cleared only on the success path. The finally block below then adds
         // any bytes still available in an unread stream.
         this.bytesReceived = 0L;
         bytesSent = 0L;
      } catch (SecurityException e) {
         // Security errors map to 405 and I/O errors to 403, the same code used when no connection
         // opens.
         exchange.responseCode = 405;
         if(!exchange.aborted && exchange.listener != null) {
            exchange.listener.onEvent(exchange);
         }
      } catch (IOException e) {
         exchange.responseCode = 403;
         if(!exchange.aborted && exchange.listener != null) {
            exchange.listener.onEvent(exchange);
         }
      } finally {
         // All the close steps share one catch, so they run in the order shown and stop at the
         // first one that throws.
         try {
            // the input stream stays open when it was handed to the caller
            if(exchange.responseStream == null) {
               try {
                  if(dataIn != null) {
                     this.bytesReceived += dataIn.available();
                  } else if(in != null) {
                     this.bytesReceived += in.available();
                  }
               } catch (IOException e) {
                  ;
               }

               if(dataIn != null) {
                  dataIn.close();
               }

               if(in != null) {
                  in.close();
               }
            }

            if(dataOut != null) {
               dataOut.close();
            }

            if(out != null) {
               out.close();
            }

            // Closing a connection that the watchdog closed has no effect.
            if(this.connection != null) {
               this.connection.close();
               this.connection = null;
            }

            // Cancelling the watchdog after the connection is closed keeps it from closing a later
            // exchange's connection.
            if(watchdog != null) {
               watchdog.cancel();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Creates the queue that receive and run synchronize on, and starts the thread that runs run.
    * It also registers the instance under the network id, which later createInstance calls for
    * that id will find.
    */
   public final void startWorker(int networkId) {
      this.queue = new Vector();
      workerThread = new Thread(this);
      workerThread.start();
      instances.addElement(this);
      connectionRegistry.put(Integer.toString(networkId), this);
   }

   /**
    * Under the registry lock, returns the instance already registered for the id. Otherwise it
    * initializes this instance, which is registered only once startWorker runs.
    */
   public final NetworkConnection createInstance(int networkId, String url, String userId) {
      synchronized(connectionRegistry) {
         if(connectionRegistry.containsKey(Integer.toString(networkId))) {
            return (NetworkConnection)connectionRegistry.get(Integer.toString(networkId));
         } else {
            this.init(url, userId, networkId);
            return this;
         }
      }
   }

   /**
    * Reports this connection as not asynchronous.
    */
   public final boolean isAsync() {
      return false;
   }

   /**
    * Processes one exchange per loop pass until closed is set.
    */
   public final void run() {
      HttpExchange exchange = null;

      // Runs until closed is set. The exchange is taken under the lock but processed outside it,
      // so receive can queue more meanwhile.
      while(!this.closed) {
         try {
            // Every pass pauses 100 ms, including the pass that follows a wake-up from wait.
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            ;
         }

         synchronized(this.queue) {
            if(this.queue.size() > 0) {
               exchange = (HttpExchange)this.queue.elementAt(0);
               this.queue.removeElementAt(0);
            } else {
               try {
                  // Waits for the notify in receive. The exchange stays null here, so it is taken
                  // off the queue on the next pass.
                  this.queue.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         if(exchange != null) {
            try {
               int failureCode = 0;
               // Authentication runs only when the exchange needs a session, a url is set and no session
               // token exists for this network type. A 407 moves to the next version until nextVersion
               // returns -1 and is then reported as 401. Any other code stops at once.
               if(exchange.needsSession && this.url != null && sessionIds.get(Integer.toString(this.networkType)) == null) {
                  while(true) {
                     try {
                        this.authenticate(this.currentVersion);
                        failureCode = 0;
                        break;
                     } catch (ServiceException e) {
                        failureCode = e.code;
                        if(e.code != 407) {
                           AppLog.getInstance();
                           AppLog.log(0, "Authentication failed. Code : " + e.code);
                           break;
                        }

                        failureCode = 401;
                        AppLog.getInstance();
                        AppLog.log(0, "Authentication failed. trying next SBP version");
                        if(this.nextVersion() == -1) {
                           break;
                        }
                     }
                  }
               }

               // An authentication failure becomes a ServiceException, and the catch below reports
               // its code to the listener without sending the request.
               if(failureCode != 0) {
                  throw new ServiceException("Network failure", failureCode);
               }

               // An aborted exchange is dropped without a listener call; continue still runs the
               // finally block, which clears resending.
               if(exchange.aborted) {
                  exchange = null;
                  continue;
               }

               // An exchange without a body is reported as 200 without any network traffic.
               if(exchange.requestBody != null) {
                  this.send(exchange);
               } else {
                  exchange.responseCode = 200;
                  if(exchange.listener != null) {
                     exchange.listener.onEvent(exchange);
                  }
               }

               // the session expired: authenticate again and resend once
               if(this.url != null && exchange.needsSession && exchange.responseCode == 401) {
                  // Setting resending lets send pass a second 401 to the listener instead of
                  // leaving it unreported.
                  resending = true;
                  this.authenticate(this.currentVersion);
                  if(!exchange.aborted) {
                     this.send(exchange);
                  }
               }
            } catch (ServiceException e) {
               // Covers failures in the first authentication and in the re-authentication before
               // the resend; the listener receives the ServiceException code.
               exchange.responseCode = e.code;
               if(exchange.listener != null) {
                  exchange.listener.onEvent(exchange);
               }
            } finally {
               // Cleared after each exchange, so only the resend path ever runs with resending
               // set.
               resending = false;
            }
         }

         exchange = null;
      }

   }

   /**
    * Returns this same instance, so every caller shares its queue and worker thread.
    */
   public final NetworkConnection duplicate() {
      return this;
   }
}
