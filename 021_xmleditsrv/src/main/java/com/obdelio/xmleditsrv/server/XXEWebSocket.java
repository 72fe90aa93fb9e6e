/*
 * Bridges a WebSocket client to an XMLEditorPeer by turning JSON-array requests into reflective
 * calls on the peer, and by sending results and events back as JSON text or as binary frames. Text
 * messages go straight to onMessage; a binary message is first split into a JSON text portion and
 * a trailing blob, then goes to onMessage too. Each parsed request is checked and then queued on
 * the single executor held in runEditor, so peer calls run one at a time on that executor's
 * thread. The peer replies through sendResult and sendEvent, which use the session recorded
 * between onConnect and onClose. Every read or write of runEditor happens under its own lock.
 */
package com.obdelio.xmleditsrv.server;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonStringWriter;
import com.grack.nanojson.JsonWriter;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditsrv.webview.JsonUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket
public class XXEWebSocket
{
    /**
     * Pool owner: onConnect gets a peer from its getXMLEditorPeers(), onClose releases it, and
     * recoverDocument requests recover one.
     */
    private final XXEServer xxeServer;

    /**
     * Holds the (one and only) opened Session between the connection is
     * opened (onConnect) and it is closed (onClose).
     */
    private final Session[] openedSession;

    /**
     * Holds an ExecutorService and an XMLEditorPeer so that all requests
     * received by this XXEWebSocket are executed by the same executor.
     */
    private final RunEditor runEditor;

    // WebSocket ----------------------------------------------------

    // Caches all the public methods of XMLEditorPeer, except those
    // inherited from java.lang.Object.
    private static final HashMap<String,Method> PEER_METHODS = new HashMap<String,Method>();

    /**
     * Overloads collapse to one entry per name: when several public methods share a name,
     * whichever getMethods() yields last wins.
     */
    static
    {
        final Method methods[] = XMLEditorPeer.class.getMethods();
        for( Method method : methods ) {
            if( method.getDeclaringClass() == Object.class )
                continue;
            PEER_METHODS.put( method.getName(), method );
        }
    }

    /**
     * The one-element array is both the holder for the current session and the lock that guards
     * it, which lets the field stay final.
     */
    public XXEWebSocket( XXEServer xxeServer )
    {
        this.xxeServer = xxeServer;
        this.openedSession = new Session[1];
        this.runEditor = new RunEditor();
    }

    private void setOpenedSession( Session openedSession )
    {
        synchronized( this.openedSession )
        {
            this.openedSession[0] = openedSession;
        }
    }

    private Session getOpenedSession()
    {
        synchronized( this.openedSession )
        {
            return this.openedSession[0];
        }
    }

    /**
     * The session is recorded before a peer is requested, so sendResult and sendEvent can already
     * reach the client. If no peer ends up in runEditor.editor, every later request fails in
     * checkRequest.
     */
    @OnWebSocketConnect
    public void onConnect( Session session )
    {
        logger.debug( msg(session, "onConnect", "connected") );
        setOpenedSession( session );

        // Locking runEditor keeps the peer lookup from interleaving with executeRequest, onClose
        // or invokeLater, which use the same lock.
        synchronized( runEditor )
        {
            try {
                xxeServer.getXMLEditorPeers().get( this, runEditor );
            }
            catch( Exception ex ) {
                logger.error( msg(session, "onConnect", ex) );
            }
        }
    }

    @OnWebSocketClose
    public void onClose( Session session, int statusCode, String reason )
    {
        logger.debug( msg(session, "onClose",
                          "closed statusCode=" + statusCode +" reason=" + reason) );
        // Clearing the session first makes any sendResult or sendEvent that arrives later log "no
        // opened session" instead of writing to a closed socket.
        setOpenedSession( null );

        synchronized( runEditor )
        {
            // The peer is returned to the pool only when one was obtained; runEditor keeps its
            // editor until reset() runs.
            final XMLEditorPeer xxe = runEditor.editor;
            if( xxe != null ) {
                try {
                    xxeServer.getXMLEditorPeers().release( xxe );
                }
                catch( Exception ex ) {
                    logger.error( msg(session, "onClose", ex) );
                    // Just ignore it.
                }
                finally {
                    // Reset runEditor even if release() failed.
                    runEditor.reset();
                }
            }
        }
    }

    @OnWebSocketMessage
    public void onTextMessage( Session session, String msg )
    {
        logger.debug( msg(session, "onTextMessage", msg) );
        onMessage( session, msg, null );
    }

    /**
     * msg is the JSON request text; binaryContent is null for text messages, or the bytes that
     * follow the JSON text in a binary message.
     */
    private void onMessage( Session session, String msg,
                            ByteBuffer binaryContent )
    {
        // Stays -1 until the request id has been read, which tells badRequest whether any reply
        // can be sent.
        int reqId = -1;
        Method method = null;

        try {
            // A request is parsed as a JSON array whose:

            // - first element is an int identifying the request,

            // - second element is a string denoting the method to be
            //   invoked, and whose remaining elements are the
            //   arguments of this method.

            // An argument may be a blob placeholder, the blob content
            // being the remaining binary data passed by
            // onBinaryMessage().
            final JsonArray array =
                JsonParser.array().withLazyNumbers().from( msg );
            final int arraySize = array.size();

            // Short-circuit order matters: the id is read only if there are at least two elements,
            // and the name is looked up only if the id is non-negative. getInt returns -1 for a
            // missing or non-integer id.
            if( !(arraySize >= 2 &&
                  (reqId = array.getInt(0, -1)) >= 0 &&
                  (method = PEER_METHODS.get(array.getString(1, null))) != null))
                throw new RuntimeException( "Bad request." );

            // One slot for the request id plus one per argument. For example, [7, "m", "a.xml", 2]
            // yields {7, "a.xml", 2.0}, passed to the peer method m as its full parameter list.
            final Object methodArgs[] = new Object[ arraySize - 1 ];

            int pos = 0;

            methodArgs[pos++] = reqId;

            for( int i = 2; i < arraySize; ++i ) {
                Object value = array.get( i );

                // Only a string that both begins and ends with the placeholder markers is replaced
                // by a Blob, and only for binary messages.
                if( binaryContent != null &&
                    value instanceof String &&
                    ((String)value).startsWith(BINARY_PLACEHOLDER_START) &&
                    ((String)value).endsWith(BINARY_PLACEHOLDER_END) ) {
                    final String str = (String) value;

                    // The text between the markers, trimmed, is the blob type; blank text becomes
                    // a null type.
                    String blobType =
                        str.substring( BINARY_PLACEHOLDER_START.length(),
                                       str.length() - BINARY_PLACEHOLDER_END.length() ).trim();
                    if( blobType.length() == 0 )
                        blobType = null;

                    // The whole remainder of the buffer is consumed, so once the first placeholder
                    // takes the bytes, any later placeholder gets an empty array.
                    byte bytes[] = new byte[ binaryContent.remaining() ];
                    binaryContent.get( bytes );
                    value = new Blob( bytes, blobType );
                }

                // Numbers are passed as Double.
                else if( value instanceof Number )
                    value = ((Number) value).doubleValue();

                methodArgs[pos++] = value;
            }

            // Exceptions thrown while the request is being queued also land in badRequest;
            // exceptions from the call itself are reported by failedRequest.
            executeRequest( session, method, methodArgs );
        }
        catch( Exception ex ) {
            badRequest( session, msg, reqId, ex );
        }
    }

    private void badRequest( Session session, String msg,
                             int reqId, Exception ex )
    {
        final String errmsg =
            "bad request '" + msg +"': " + ThrowableUtil.reason(ex);
        logger.error( msg(session, "onMessage", errmsg) );
        // A request whose id could not be read gets no reply; it is only logged.
        if( reqId >= 0 ) // failed request
            sendResult( session, reqId, null, new RuntimeException(errmsg) );
    }

    private void executeRequest( Session session,
                                 final Method method, final Object methodArgs[] )
    {
        // The lock spans both the check and the queuing, so runEditor cannot be swapped or reset
        // between choosing the peer and submitting the call.
        synchronized( runEditor )
        {
            try {
                // Checks if the request must be, and can, be executed:
                // - a recoverDocument() request is first handled.
                // - an XML editor peer must have been set in runEditor.
                final Object result = checkRequest( session,
                                                    method, methodArgs );
                // A non-null result means the request is answered with that value and the peer
                // method is not invoked.
                if( result != null ) { // cancelled request
                    cancelRequest( session, method, methodArgs, result );
                    return;
                }
            }
            catch( Exception ex ) {
                failedRequest( session, method, methodArgs, ex );
                return;
            }

            // Both values are read under the lock, so the task uses the peer that was current when
            // it was queued, even if runEditor changes before it runs.
            final ExecutorService executor = runEditor.executor;
            final XMLEditorPeer xxe = runEditor.editor;

            // The call to method as well as the failedRequest() callback
            // are processed in the executor thread (runEditor.executor).
            executor.execute( new Runnable() {
                    public void run() {
                        try {
                            method.invoke( xxe, methodArgs );
                        }
                        catch( Exception ex ) {
                            failedRequest( session, method, methodArgs, ex );
                        }
                    }
                } );
        }
    }

    /**
     * Returns null when the request should go ahead, a value to send back instead of running it,
     * or throws when it cannot run.
     */
    private Object checkRequest( Session session,
                                 final Method method, final Object methodArgs[] )
        throws Exception
    {
        Object result = null; // <=> checkRequest() successful

        if( "recoverDocument".equals(method.getName()) ) {

            // The XMLEditorPeer to be used is obtained
            // from xxeServer.getXMLEditorPeers().recover().

            if( !(methodArgs.length == 2 &&
                  methodArgs[1] != null &&
                  methodArgs[1] instanceof String) )
                throw new RuntimeException( "Bad request." );

            final String oldDocId = (String) methodArgs[1];

            // The current document is closed on the executor before recover() may place another
            // peer into runEditor.
            closeCurrentDocument( runEditor );

            final boolean success = xxeServer.getXMLEditorPeers()
                .recover(this, oldDocId, runEditor);
            // A failed recovery is answered with false, but only when a peer is still present;
            // otherwise the check below throws.
            if( !success ) {
                result = Boolean.FALSE; // cancelled request
            }
        }

        if( runEditor.editor == null ) // failed request
            throw new RuntimeException
                ( "INTERNAL ERROR: there is no XML editor peer which could handle"+
                  " this request. (Could be that xxeserver reached its"+
                  " maximum number of active XML editors. See option '-maxeditors'.)" );

        return result;
    }

    /**
     * Blocks the calling thread until the executor has run closeCurrentDocument(). Any exception
     * it throws comes back from get() and reaches failedRequest. Does nothing when no peer is set.
     */
    private static void closeCurrentDocument( RunEditor runEditor )
        throws Exception
    {
        final ExecutorService executor = runEditor.executor;
        final XMLEditorPeer xxe = runEditor.editor;

        if( xxe == null )
            return;

        // No synchronization required: the caller holds
        // the lock on runEditor.
        executor.submit( new Callable<Boolean>() {
                public Boolean call()
                    throws Exception {
                    xxe.closeCurrentDocument();
                    return Boolean.TRUE;
                }
            } ).get();
    }

    private void cancelRequest( Session session,
                                Method method, Object methodArgs[],
                                Object result )
    {
        // methodArgs[0] always holds the request id boxed as an Integer, as onMessage puts it
        // there.
        final int reqId = ((Integer) methodArgs[0]).intValue();
        sendResult( session, reqId, result, null );
    }

    /**
     * Can run on the WebSocket thread, when checking fails, or on the executor thread, when the
     * reflective call fails.
     */
    private void failedRequest( Session session,
                                Method method, Object methodArgs[],
                                Exception ex )
    {
        final String name = method.getName();
        final int reqId = ((Integer) methodArgs[0]).intValue();

        // Rebuilds a readable call for the log and the client. For example, open("a.xml", 2.0);
        // strings are quoted and escaped, and the request id is left out.
        final StringBuilder buffer = new StringBuilder();
        buffer.append( name );
        buffer.append( '(' );

        for( int i = 1; i < methodArgs.length; ++i ) {
            final Object arg = methodArgs[i];
            if( i > 1 )
                buffer.append( ", " );

            if( arg instanceof String ) {
                buffer.append( '"' );
                StringUtil.escape( (String) arg, buffer );
                buffer.append( '"' );
            }
            else
                buffer.append( arg );
        }

        buffer.append( ')' );

        final String errmsg =
            "failed request '" + buffer.toString() +
            "': " + ThrowableUtil.detailedReason( ex );
        logger.error( msg(session, "onMessage", errmsg) );
        sendResult( session, reqId, null, new RuntimeException(errmsg) );
    }

    /**
     * Binary frame layout: a 10-byte ASCII decimal length, that many bytes of UTF-8 JSON text,
     * then the raw blob bytes.
     */
    @OnWebSocketMessage
    public void onBinaryMessage( Session session, ByteBuffer buffer )
    {
        logger.debug( msg(session, "onBinaryMessage",
                          "" + buffer.remaining() +"bytes") );

        String textPortion = null;

        try {
            // Extract the textPortion.

            // (First 10 bytes of buffer are the size of the text
            // portion, as an ASCII string representing a decimal
            // number.)
            byte bytes[] = new byte[ 10 ];
            // A buffer shorter than the header or the declared size makes get() throw, and the
            // message is dropped with only a log line.
            buffer.get( bytes );

            int textPortionSize = -1;

            try {
                // Trim removes the space padding. For example, "42" followed by eight spaces gives
                // 42.
                final String s = new String( bytes, StandardCharsets.UTF_8 ).trim();
                textPortionSize = Integer.parseInt( s );
            }
            catch( NumberFormatException ex ) {
                textPortionSize = -1;
            }

            // Zero, negative and non-numeric sizes are all rejected here, and no reply is sent
            // because no request id is known yet.
            if( textPortionSize <= 0 )
                throw new RuntimeException( "bad header size" );

            bytes = new byte[ textPortionSize ];
            buffer.get( bytes );
            textPortion = new String( bytes, StandardCharsets.UTF_8 );
        }
        catch( Exception ex ) {
            logger.error( msg(session, "onBinaryMessage",
                              "invalid request: " + ThrowableUtil.reason(ex)) );
            return;
        }

        // The buffer's position now sits right after the JSON text, so its remaining bytes are the
        // blob.
        onMessage( session, textPortion, buffer );
    }

    @OnWebSocketError
    public void onError( Session session, Throwable cause )
    {
        final String msg = msg(session, "onError", cause);

        // A closed channel is routine after a disconnect and only gets a debug line.
        if( cause instanceof ClosedChannelException ) {
            logger.debug( msg ); // Just log it.
        }
        else if( cause instanceof EofException ) {
            // The client is disconnected explicitly.
            logger.error( msg );
            logger.error( msg(session, "onError", "Disconnecting client...") );
            session.disconnect();
        }
        else {
            logger.error( msg );
        }
    }

    /**
     * Builds log lines such as "XXEWebSocket.onClose [client=addr]: text". Throwables are expanded
     * with detailedReason, and the client part is omitted when session is null.
     */
    private static String msg(
        Session session, String methodOrigin, Object what )
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append( "XXEWebSocket." );
        buffer.append( methodOrigin );
        if( session != null ) {
            buffer.append( " [client=" );
            buffer.append( session.getRemoteAddress() );
            buffer.append( ']' );
        }
        buffer.append( ": " );
        if( what instanceof Throwable )
            what = ThrowableUtil.detailedReason( (Throwable) what );
        buffer.append( what );
        return buffer.toString();
    }

    // Going towards client via a WebSocket ----------------------

    /**
     * Sends the result of an XMLEditorPeer request to the client.
     *
     * @param requestId the requestId value sent to the server
     *                  by the client.
     * @param result one of the following:
     * <ul>
     * <li>null,</li>
     * <li>a JSON-compliant String, Number, Boolean,</li>
     * <li>a JsonArray of arbitrary depth,</li>
     * <li>a JsonObject of arrays etc.,</li>
     * <li>a byte[] or a Blob: blob content is sent as binary data
     *     following the JSON text.</li>
     * </ul>
     * @param ex null or the Java exception thrown when attempting to
     *           execute the current request. When non-null, its reason
     *           is sent to the client.
     */
    public void sendResult( int requestId, Object result, Exception ex )
    {
        // The session is read under its lock; null means the client is not connected, or has
        // already closed.
        final Session session = getOpenedSession();
        if( session == null ) {
            logger.error( msg(null, "sendResult", "no opened session") );
            return;
        }

        sendResult( session, requestId, result, ex );
    }

    /**
     * Reply shape: ["R", requestId, result, error], where error is null or the exception's reason.
     */
    private void sendResult( Session session, int requestId,
                             Object result, Exception ex )
    {
        JsonStringWriter writer = JsonWriter.string();
        writer.array();
        writer.value( "R" );
        writer.value( requestId );

        byte bytes[] = null;

        // Binary results are written in the result slot as a placeholder carrying the blob type,
        // which is empty when there is none. The bytes themselves follow the JSON text in a binary
        // frame.
        if( result instanceof byte[] || result instanceof Blob ) {
            final String blobType;

            if( result instanceof byte[] ) {
                bytes = (byte[]) result;
                blobType = "";
            }
            else { // Blob
                final Blob blob = (Blob) result;
                bytes = blob.data;
                blobType = blob.type != null ? blob.type : "";
            }

            writer.value( BINARY_PLACEHOLDER_START + blobType + BINARY_PLACEHOLDER_END );
        }
        else {
            JsonUtil.writeObject( result, writer );
        }

        if( ex == null ) {
            writer.nul();
        }
        else {
            writer.value( ThrowableUtil.reason(ex) );
        }

        writer.end();

        final String msg = writer.done();
        logger.trace( msg(session, "sendResult", msg) );

        if( bytes != null ) {
            final byte textBytes[] = msg.getBytes( StandardCharsets.UTF_8 );

            // The first 10 bytes are the size of the JSON text, encoded as
            // an ASCII string representing a decimal number padded
            // with trailing whitespace (' ') characters.
            final StringBuilder buffer = new StringBuilder();
            // Non-negative int lengths have at most 10 digits, so padding always yields exactly 10
            // bytes. For example, 25 becomes "25" followed by eight spaces.
            buffer.append( Integer.toString(textBytes.length) );
            while( buffer.length() < 10 ) {
                buffer.append( ' ' );
            }

            final byte headerBytes[] =
                buffer.toString().getBytes( StandardCharsets.UTF_8 );
            assert( headerBytes.length == 10 );

            final ByteBuffer data =
                ByteBuffer.allocate(10 + textBytes.length + bytes.length);
            data.put( headerBytes );
            data.put( textBytes );
            data.put( bytes );
            // The puts leave the position at the end; rewinding sets it back to zero, so sendBytes
            // sends the whole buffer rather than nothing.
            data.rewind(); // !!!

            sendData( session, data );
        }
        else {
            sendData( session, msg );
        }
    }

    private void sendData( Session session, ByteBuffer what )
    {
        // Send failures are logged and not rethrown, so callers on the executor thread carry on.
        final RemoteEndpoint remote = session.getRemote();
        try {
            remote.sendBytes( what );
        }
        catch( IOException ex ) {
            logger.error( msg(session, "sendData", ex) );
        }
    }

    private void sendData( Session session, String what )
    {
        final RemoteEndpoint remote = session.getRemote();
        try {
            remote.sendString( what );
        }
        catch( IOException ex ) {
            logger.error( msg(session, "sendData", ex) );
        }
    }

    /**
     * Sends an XMLEditorPeer event to the client.
     */
    public void sendEvent( String name,
                           String key, Object value,
                           Object... args )
    {
        final Session session = getOpenedSession();
        if( session == null ) {
            logger.error( msg(null, "sendEvent", "no opened session") );
            return;
        }

        sendEvent( session, name, key, value, args );
    }

    /**
     * Event shape: ["E", name, value] when key is null; otherwise ["E", name, {key: value, k1: v1,
     * …}] built from args taken in pairs.
     */
    private void sendEvent( Session session, String name,
                            String key, Object value,
                            Object... args )
    {
        final JsonStringWriter writer = JsonWriter.string();
        writer.array();
        writer.value( "E" );
        writer.value( name );

        if( key == null ) {
            JsonUtil.writeObject( value, writer );
        }
        else {
            writer.object();
            JsonUtil.writeObject( key, value, writer );

            // Rounds down to an even count, so a trailing unpaired argument is ignored. For
            // example, 5 args give 4, which means 2 extra pairs.
            final int len = (args.length / 2) * 2;
            Object k, v;
            for( int i = 0; i < len; i += 2 ) {
                k = args[i];
                v = args[i + 1];
                JsonUtil.writeObject( k.toString(), v, writer );
            }

            writer.end();
        }

        writer.end();

        final String msg = writer.done();
        logger.trace( msg(session, "sendEvent", msg) );

        sendData( session, msg );
    }

    /**
     * <code>runnable</code> is processed by the
     * <code>ExecutorService</code> currently used by this
     * <code>XXEWebSocket</code>.
     */
    public void invokeLater( Runnable runnable )
    {
        // The runnable is queued only while a peer is attached; otherwise it is dropped without
        // running.
        synchronized( runEditor )
        {
            final ExecutorService executor = runEditor.executor;
            if( runEditor.editor != null )
                executor.submit( runnable );
        }
    }

    // ---------------------------------------------------------------

    private static final String BINARY_PLACEHOLDER_START = "\uF192\uF193\uF194";

    private static final String BINARY_PLACEHOLDER_END = "\uF195\uF196\uF197";

    // Generic ---------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger( XXEWebSocket.class );
}
