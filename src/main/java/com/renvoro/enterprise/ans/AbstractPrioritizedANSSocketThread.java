/*
 * Keeps a TLS socket to the configured enrollment server on port 7309 and turns the server's
 * framed XML notes into device requests. Each frame is an eight-digit zero-padded decimal length
 * followed by an ANSNote XML body. socketSetup must run first to open socket, out and in.
 * connectToServer then sends an identification note and loops reading frames, acknowledging those
 * that ask for it and passing the rest through processMessageRequest to NotificationDirector.
 * terminateConnection sets shuttingDown, which makes writeBytes and readFully return false and
 * ends that loop. issueHeartBeat blocks on a queue that the reading loop fills, so it only gets an
 * answer while connectToServer runs on another thread.
 */
package com.renvoro.enterprise.ans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.beans.ANSNote;
import com.renvoro.enterprise.beans.Property;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.messaging.MdmServerMessage;
import com.renvoro.enterprise.messaging.NotificationDirector;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply getKeep, getMaxTime and checkForPulse. The socket fields and shuttingDown are
 * shared between the reading loop and callers of writeBytes and terminateConnection, and those two
 * methods synchronize on this object.
 */
public abstract class AbstractPrioritizedANSSocketThread extends Thread {

  private static final Logger mLogger = Logger.getLogger(AbstractPrioritizedANSSocketThread.class);

  /**
   * The port is fixed; only the host comes from configuration, in socketSetupInternal.
   */
  private static final int ANS_SOCKET_PORT = 7309;
  protected static final String LOG_KEY = AbstractPrioritizedANSSocketThread.class.getName();

  /**
   * Sent in the rev element of every outgoing note. Heartbeats are only sent when the server's
   * revision is 2 or more.
   */
  public static final int PROTOCOL_REVISION = 2;
  /**
   * Width of the decimal length prefix on every frame. The "%08d" format produces it, so a
   * 123-character body is sent as "00000123" followed by the body.
   */
  protected static final int HEADER_COUNT_LENGTH = 8;

  /**
   * Codes stored by setStatus and reported to DeviceAPI; the values match the list in setStatus'
   * doc comment.
   */
  public static final int ANS_CONN_STATUS_UNKNOWN = 0;
  public static final int ANS_CONN_STATUS_DISCONNECTED = 1;
  public static final int ANS_CONN_STATUS_STARTED = 2;
  public static final int ANS_CONN_STATUS_NO_NETWORK = 3;
  public static final int ANS_CONN_STATUS_CONNECTION_FAILURE = 4;
  public static final int ANS_CONN_STATUS_CONNECTED = 5;

  /**
   * Set to true only by terminateConnection and never reset here. Once set, writeBytes, readFully
   * and socketSetupInternal all refuse to work.
   */
  private boolean shuttingDown = false;

  // host of the last successful connection
  private String currentHost = null;
  /**
   * Stays STARTED until the first setStatus call.
   */
  private int status = ANS_CONN_STATUS_STARTED;

  protected Context context = null;

  /**
   * Assigned by socketSetupInternal and opStream, and set to null again when setup fails or the
   * connection is terminated.
   */
  protected Socket socket = null;
  protected OutputStream out = null;
  protected BufferedInputStream in = null;

  protected AbstractPrioritizedANSSocketThread(Context applicationContext) {
    context = applicationContext;
  }

  /**
   * 0: Unknown 1: Disconnected 2: Connection Started 3: No Network 4: Connect Failure 5: Connected
   *
   * @param status The new ANS connection status.
   */
  public void setStatus(int status) {
    // The value is kept here for getStatus and also pushed to the device API, so both report the
    // same code.
    this.status = status;

    // set the status
    APIFactory.getDeviceAPI().setAnsStatus(status);
    Log.d(LOG_KEY, String.format("Set socket status: %s", ANSHelper.getStatusText(status)));
  }

  /**
   * Check network status, log status information regarding the network
   *
   * @return True if the network status indicates that the network is usable.
   */
  protected boolean checkNetworkConnectivity() {

    // Check network information to identify any issues that would prevent network access
    try {
      // Returns true only when an active network exists and reports itself both available and
      // connected. Every other outcome logs the cause and returns false.
      ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

      if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
        return true;
      }

      if (activeNetwork == null) {
        Log.w(LOG_KEY, "NetworkInfo unavailable. Skipping ANS connection attempt.");
      }
      else if (!activeNetwork.isAvailable()) {
        Log.w(LOG_KEY, "No usable network. Skipping ANS connection attempt.");
      }
      else if (!activeNetwork.isConnected()) {
        Log.w(LOG_KEY, "Network available, but not connected to it. Skipping ANS connection attempt.");
      }
      else if (activeNetwork.isConnectedOrConnecting()) {
        Log.w(LOG_KEY,
            "Network available, but in the process of connecting. Skipping ANS connection attempt.");
      }

      // Only the ordinary no-network path records NO_NETWORK; the exception path below returns
      // false and leaves the status unchanged.
      setStatus(ANS_CONN_STATUS_NO_NETWORK);
      return false;
    }
    catch (Exception e) {
      Log.e(LOG_KEY, "Unexpected exception retrieving network status", e);
      return false;
    }
  }


  /**
   * Returned by issueHeartBeat while no identification response has set serverProtocolRevision.
   */
  public static final int PULSE_HEARTBEAT_SUPPORT_UNKNOWN = -1;

  /**
   * The failure codes are negative. TIMEOUT_FAILURE is returned only after an IOException. A
   * missing reply and a reply with the wrong sequence number both give SEQUENCE_FAILURE.
   */
  public static final int PULSE_OK = 0;
  public static final int PULSE_WRITE_FAILURE = -2;
  public static final int PULSE_RESPONSE_TIMEOUT_FAILURE = -3;
  public static final int PULSE_RESPONSE_SEQUENCE_FAILURE = -4;

  // sequence number of the last HEARTBEAT response from the server
  private volatile long lastHeartbeatSequence = -1;

  // protocol revision reported by the server
  // rev -1 means the HEARTBEAT protocol level is unknown
  private int serverProtocolRevision = -1;

  /**
   * With revision -1 nothing is sent and UNKNOWN is returned. With revision 0 or 1 nothing is sent
   * either, but PULSE_OK is returned. With revision 2 or more a HEARTBEAT note is written with
   * ackreq 1, and the call blocks until the reading loop records a reply or the wait ends.
   */
  protected int issueHeartBeat() {
    if (serverProtocolRevision < 2) {
      // server does not support HEARTBEAT protocol
      if (serverProtocolRevision == -1) {
        Log.w(LOG_KEY, "ANS server HEARTBEAT protocol is not yet known");
        return PULSE_HEARTBEAT_SUPPORT_UNKNOWN;
      }
      else {
        Log.i(LOG_KEY, "ANS server does not support HEARTBEAT protocol");
        return PULSE_OK;
      }
    }
    try {
      String uuid = DeviceAPI.getDeviceId();
      if (uuid == null || uuid.length() == 0) {
        // A placeholder keeps the uuid element non-empty when the device id is missing.
        uuid = "***Unknown UUID***";
      }
      long seq = DeviceAPI.getNewSeqNum();
      // function 9000: heartbeat
      String body = String.format(Locale.US,
          "<ANSNote><rev>%d</rev><seq>%d</seq><uuid>%s</uuid><fun>%d</fun><ackreq>1</ackreq></ANSNote>",
          AbstractPrioritizedANSSocketThread.PROTOCOL_REVISION, seq, uuid,
          ANSNote.COMMAND_HEARTBEAT);
      // Length prefix plus body, for example a 140-character body becomes "00000140<ANSNote>...".
      String countAndBody = String.format(Locale.US, "%08d%s", body.length(), body);
      byte[] messageBytes = countAndBody.getBytes(StandardCharsets.UTF_8);

      // Both the sequence and the queue are reset before writing, so a reply or queue entry left
      // from an earlier heartbeat or identification cannot satisfy this wait.
      lastHeartbeatSequence = -1;
      waitForHeartbeatResponse.clear();
      if (!writeBytes(messageBytes)) {
        return PULSE_WRITE_FAILURE;
      }
      Log.d(LOG_KEY, String.format("Sent HEARTBEAT seq %d uuid %s", seq, uuid));

      //wait for the response from the server
      long totalTimeMillis = waitForHeartbeatResponse();
      // Any queue entry ends the wait, including one put by an identification response. The
      // outcome therefore rests only on lastHeartbeatSequence, which processMessageRequest sets
      // from a HEARTBEAT reply.
      if (lastHeartbeatSequence == seq) {
        return PULSE_OK;
      }
      // -1 means no HEARTBEAT reply arrived before the wait ended. totalTimeMillis holds seconds,
      // as returned by waitForHeartbeatResponse.
      if (lastHeartbeatSequence == -1) {
        Log.e(LOG_KEY, String.format("No response to HEARTBEAT from ANS server in %d seconds",
            totalTimeMillis));
      }
      else {
        Log.e(LOG_KEY,
            String.format("Unexpected response to HEARTBEAT from ANS server in %d seconds",
                totalTimeMillis));
      }
      return PULSE_RESPONSE_SEQUENCE_FAILURE;
    }
    catch (IOException e) {
      Log.e(LOG_KEY, String.format("TODO eox: %s", e));
    }
    // Reached only when the try block throws an IOException.
    return PULSE_RESPONSE_TIMEOUT_FAILURE;
  }

  /**
   * Makes one poll of up to 120 seconds and ignores the polled value, since the queue only serves
   * as a wake-up. An interrupt causes another poll, up to five polls in all. Returns the elapsed
   * whole seconds; for example, a reply after 3500 ms returns 3.
   */
  private long waitForHeartbeatResponse() {
    long start = System.currentTimeMillis();
    int waitLoops = 5;
    while (waitLoops > 0) {
      try {
        waitForHeartbeatResponse.poll(120, TimeUnit.SECONDS);
        waitLoops = 0;
      }
      catch (InterruptedException e) {
        Log.d(LOG_KEY, "Wait for HEARTBEAT response interrupted");
        --waitLoops;
      }
    }
    long total = System.currentTimeMillis() - start;
    return total / 1000;
  }

  /**
   * The integers put here are the server revision, and nothing reads them. Any put or offer only
   * releases a waiting issueHeartBeat.
   */
  private final LinkedBlockingQueue<Integer> waitForHeartbeatResponse =
      new LinkedBlockingQueue<>();

  /**
   * Perform the communications with the MDM server so the MDM server can forward messages to the emm
   */
  protected void connectToServer() throws Exception {

    // CONNECTED is recorded before the identification note is written, so it is set even when
    // writeBytes returns false.
    setStatus(ANS_CONN_STATUS_CONNECTED);

    // Holds the identification fields; its sequence number is later compared with the seq in the
    // server's identification reply.
    ANSNote keepNote = new ANSNote();
    keepNote.setSeq(DeviceAPI.getNewSeqNum());

    String uuid = DeviceAPI.getDeviceId();
    if (uuid == null || uuid.length() == 0) {
      uuid = "***Unknown UUID***";
    }
    keepNote.setUuid(uuid);
    // The keep flag tells the server whether this connection stays open after pending messages are
    // delivered.
    keepNote.setKeep(getKeep() ? 1 : 0);
    // function 0: identification
    keepNote.setFun(0);

    // Initial ANS note
    String body = String.format(Locale.US,
        "<ANSNote><rev>%d</rev><seq>%d</seq><uuid>%s</uuid><fun>%d</fun><keep>%d</keep></ANSNote>",
        PROTOCOL_REVISION, keepNote.getSeq(), keepNote.getUuid(), keepNote.getFun(),
        keepNote.getKeep());
    String countAndBody = String.format(Locale.US, "%08d%s", body.length(), body);
    byte[] messageBytes = countAndBody.getBytes(StandardCharsets.UTF_8);

    // Send initial ANS note
    if (!writeBytes(messageBytes)) {
      // We were told to shutdown
      return;
    }
    Log.d(LOG_KEY, String.format(Locale.US,
        "Sent IDENTIFICATION seq %d uuid %s", keepNote.getSeq(), uuid));

    // One header buffer is reused for every frame, since readFully always fills all eight bytes
    // before it returns true.
    byte[] countData = new byte[HEADER_COUNT_LENGTH];
    // The loop ends when readFully returns false during shutdown. On an unexpected end of stream
    // it throws, and the exception leaves connectToServer.
    while (readFully(countData, HEADER_COUNT_LENGTH)) {
      String countString = new String(countData);
      Log.d(LOG_KEY, "Received Count:" + countString);

      int dataLength = 0;
      try {
        // A header like "00000042" gives 42. A zero or non-numeric prefix ends the loop with a
        // return, because the following bytes can no longer be framed.
        dataLength = Integer.parseInt(countString);
        //if count is wrong then it could break code so raise an error here;
        if (dataLength == 0) {
          Log.e(LOG_KEY, String.format(
              "First %d bytes indicate 0 data bytes, this is not accepted",
              HEADER_COUNT_LENGTH));
          return;
        }
      }
      catch (NumberFormatException e) {
        Log.e(LOG_KEY, String.format(
            "First %d bytes are incorrectly formatted, expecting a number", HEADER_COUNT_LENGTH));
        return;
      }

      // The buffer is sized from the header, and readFully blocks until exactly that many body
      // bytes have arrived.
      byte[] messageData = new byte[dataLength];
      if (!readFully(messageData, dataLength)) {
        // We were told to shutdown
        return;
      }

      String messageStr = new String(messageData);
      // A null result means seq or fun was missing. That frame has already been consumed, so the
      // loop simply moves to the next frame. Malformed XML throws out of connectToServer.
      ANSNote rcvCmd = parseResponseXml(messageStr);
      if (rcvCmd == null) {
        continue;
      }

      Log.d(LOG_KEY, String.format("Received %s", ANSNote.showCommand(rcvCmd)));

      if (rcvCmd.getFun() == null) {
        Log.e(LOG_KEY, "Missing function in message!");
        continue;
      }

      // Function 0 is the identification reply. A missing rev is treated as 0, which later makes
      // issueHeartBeat return PULSE_OK without sending. The put also wakes any heartbeat waiter.
      if (rcvCmd.getFun() == 0) {
        // Identification response carries the server protocol revision
        if (rcvCmd.getRev() != null) {
          serverProtocolRevision = rcvCmd.getRev();
        }
        else {
          serverProtocolRevision = 0;
        }
        waitForHeartbeatResponse.put(serverProtocolRevision);
        // A sequence mismatch is only logged; the revision has already been recorded.
        if (!keepNote.getSeq().equals(rcvCmd.getSeq())) {
          Log.w(LOG_KEY, String.format(
              "Got IDENTIFICATION response, but with wrong sequence number (%d), expecting (%d)",
              rcvCmd.getSeq(), keepNote.getSeq()));
        }
      }
      else if (rcvCmd.getFun() <= 0) {
        // Not supported
      }
      else if (rcvCmd.getFun() == ANSNote.COMMAND_NO_MESSAGES_WAITING) {
        // A non-persistent connection ends here. A persistent one logs the note and keeps reading.
        if (!getKeep()) {
          // We are not persistent --
          // So no more work for us on this socket...
          Log.d(LOG_KEY, "Processed all our messages, done");
          return;
        }
        else {
          // Keep set
          Log.d(LOG_KEY,
              "Unexpected NO_MESSAGES_WAITING command on persistent connection");
        }
      }
      else {
        // The ack echoes seq, fun and uuid with ackreq 0 and is written before the note is
        // processed. If the write fails, the method returns and the note is not processed.
        if (rcvCmd.getAckreq() != null && rcvCmd.getAckreq() == 1) {

          String responseMsg = String.format(Locale.US,
              "<ANSNote><rev>%d</rev><seq>%d</seq><fun>%d</fun><uuid>%s</uuid><ackreq>0</ackreq></ANSNote>",
              PROTOCOL_REVISION, rcvCmd.getSeq(), rcvCmd.getFun(), rcvCmd.getUuid());
          String countAndHdr = String
              .format(Locale.US, "%08d%s", responseMsg.length(), responseMsg);
          byte[] respmessageBytes = countAndHdr.getBytes(StandardCharsets.UTF_8);

          if (writeBytes(respmessageBytes)) {
            Log.d(LOG_KEY, String.format("Sent ack, %d bytes", responseMsg.length()));
          }
          else {
            // We were told to shutdown
            Log.e(LOG_KEY, "Ack send failed:" + responseMsg);
            return;
          }
        }
        // Everything else is dispatched here, including HEARTBEAT replies, which release
        // issueHeartBeat.
        processMessageRequest(rcvCmd);
      }
    }
  }

  /**
   * Synchronized so the identification, ack and heartbeat writes, which may come from different
   * threads, never interleave their bytes. It returns false without writing when shutting down,
   * when there is no socket, or when the socket is closed; an IOException from write propagates.
   */
  public synchronized boolean writeBytes(byte[] bytes) throws IOException {

    if (shuttingDown) {
      return false;
    }

    if (socket == null) {
      return false;
    }

    if (!socket.isClosed()) {

      out.write(bytes);
      return true;
    }

    return false;
  }


  /**
   * Not synchronized, so a blocked read never holds the lock that terminateConnection needs.
   * Closing the socket ends the blocked read, either with -1, handled below, or with an
   * IOException.
   */
  public boolean readFully(byte[] data, int size) throws IOException {

    if (shuttingDown) {
      return false;
    }

    int numRead = 0;
    while (numRead < size) {
      int justRead = in.read(data, numRead, size - numRead);
      // For example, with size 8, a read of 5 and then a read of 3 returns true. A -1 before all 8
      // bytes arrive returns false during shutdown and otherwise throws.
      if (justRead == -1) {
        if (shuttingDown) {
          Log.d(LOG_KEY, "Socket read stopped due to thread signaled to shutdown");
          return false;
        }
        throw new IOException("Unexpected EOF");
      }

      numRead += justRead;
    }

    return true;
  }

  /**
   * The flag is set before anything else, so readers and writers stop even when there is no socket
   * to close.
   */
  public synchronized void terminateConnection() {
    shuttingDown = true;

    if (socket == null) {
      return;
    }

    // The thread name "main" decides whether a direct close is allowed.
    String threadName = Thread.currentThread().getName();
    Log.d(LOG_KEY + ":terminateConnection", " being called on thread: " + threadName);

    try {
      // In case the calling thread is not the "main" thread, .close() can be called directly
      if (threadName.compareTo("main") != 0) {
        Log.d(LOG_KEY + ":terminateConnection", " closing socket on calling thread: " + threadName);
        socket.close();
        socket = null;
      } else {
        // if the calling thread name is "main", then call .close on an AsyncTask
        // This is needed so that we don't get a NetworkOnMainThreadException
        // Its ok to call .close() on the AsyncTask thread and not the "main" thread
        new CloseSocket().execute();
        // Only returned from CloseSocket task can we set socket=null, so leaving it there
      }
    }
    catch (IOException e) {
      Log.e(LOG_KEY, "Unexpected socket close exception!", e);
    }
  }

  /**
   * Runs terminateConnection again on a background thread. There the thread name is not "main", so
   * that call closes the socket directly and nulls it.
   */
  private class CloseSocket extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      terminateConnection();
      return null;
    }
  }

  /**
   * When setup fails but a socket was created, for example when connect timed out after
   * createSocket, the socket is closed and the field cleared. A failure inside opStream has
   * already cleared it, so this branch is skipped.
   */
  protected synchronized void socketSetup() {
    if (!socketSetupInternal() && socket != null) {
      try {
        String threadName = Thread.currentThread().getName();
        Log.d(LOG_KEY + ":socketSetup()", " being called on thread: " + threadName);

        // In case the calling thread is not the "main" thread, .close() can be called directly
        if (threadName.compareTo("main") != 0) {
          socket.close();
        } else {
          // if the calling thread name is "main", then call .close() on an AsyncTask
          // This is needed so that we don't get a NetworkOnMainThreadException
          new CloseSocket().execute();
        }
      }
      catch (IOException e) {
        // ignored, the socket is dropped anyway
      }
      // Cleared straight away on both branches, so callers see no socket after a failed setup.
      socket = null;
    }
  }

  protected boolean socketSetupInternal() {


    // Cleared first, so every early return below leaves socket null.
    socket = null;

    if (shuttingDown) {
      Log.w(LOG_KEY, "Unable to start socket because we are being told to stop!");
      return false;
    }

    // The host is re-read on every attempt, so a changed enrollment server is used on the next
    // setup.
    String host = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);
    if (host == null || host.length() == 0) {
      Log.e(LOG_KEY, "Unable to get hostname from property store!");
      return false;
    }

    Log.d(LOG_KEY, "Attempting to open connection to " + host);

    try {
      SSLSocketFactory socketFactory;
      // sslInsecureMode picks trustAllCerts; otherwise certificates are checked through
      // trustSelfSignedCertsOnDevice.
      if (sslInsecureMode) {
        Log.w(LOG_KEY, "Insecure cert SSL mode!");
        socketFactory = getWideOpenSSLSocketFactoryForDevTestingOnly();
      }
      else {
        socketFactory = getSelfSignedSSLSocketFactory();
      }

      // The socket is created unconnected, so keep-alive and no-delay are set before connecting.
      // The connect times out after 30000 ms, which surfaces as SocketTimeoutException.
      socket = socketFactory.createSocket();
      InetSocketAddress inetaddr = new InetSocketAddress(host, ANS_SOCKET_PORT);
      socket.setKeepAlive(this.getKeep());
      socket.setTcpNoDelay(true);
      socket.connect(inetaddr, 30000);
      // Updated only after a successful connect.
      currentHost = host;
    }
    catch (SocketTimeoutException e) {
      Log.e(LOG_KEY,
          String.format("Socket timed out trying to connect to host %s, Reason:%s", host,
              e.getMessage()));
      return false;
    }
    catch (UnknownHostException e) {
      Log.e(LOG_KEY,
          String.format("Don't know about host %s, Reason:%s", host, e.getMessage()));
      return false;
    }
    catch (IOException e) {
      Log.e(LOG_KEY,
          String.format("Couldn't get I/O for the connection to %s, Reason:%s", host,
              e.getMessage()));
      return false;
    }
    catch (KeyManagementException e) {
      Log.e(LOG_KEY,
          String.format("Key management for dev SSL to %s, Reason:%s", host, e.getMessage()));
      return false;
    }
    catch (NoSuchAlgorithmException e) {
      Log.e(LOG_KEY,
          String.format("Algorithm management for dev SSL to %s, Reason:%s", host,
              e.getMessage()));
      return false;
    }

    // Setup succeeds only when both streams were obtained; opStream clears the socket itself when
    // it fails.
    if (socket != null && opStream()) {
      return true;
    }

    return false;
  }

  /**
   * Takes the output stream and wraps the input in a 100-byte BufferedInputStream, logging how
   * long getOutputStream took. On an IOException it closes whatever was opened, nulls out and
   * socket, and returns false.
   */
  private boolean opStream() {
    try {
      long shakeStart = System.currentTimeMillis();
      out = socket.getOutputStream();
      long shakeCost = System.currentTimeMillis() - shakeStart;
      Log.d(LOG_KEY, "shakehand cost=" + shakeCost + "ms");
      in = new BufferedInputStream(socket.getInputStream(), 100);
      return true;
    }
    catch (IOException e) {
      Log.e(LOG_KEY,
          String.format("Failed getting socket stream for host %s, Reason:%s", currentHost,
              e.getMessage()));
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ex) {
          Log.w(LOG_KEY, String
              .format("Failed closing socket output stream on error for host %s, Reason:%s",
                  currentHost,
                  e.getMessage()));
        }
        out = null;
      }
      try {
        socket.close();
      }
      catch (IOException ex) {
        Log.w(LOG_KEY, String
            .format("Failed closing socket stream on error for host %s, Reason:%s", currentHost,
                e.getMessage()));
      }
      socket = null;
    }
    return false;
  }

  /**
   * Still returns the last connected host after a disconnect, since currentHost is only ever
   * assigned on success.
   */
  public synchronized String getCurrentHost() {
    return currentHost == null ? null : currentHost;
  }

  /**
   * Drives the keep element of the identification note, TCP keep-alive, the NO_MESSAGES_WAITING
   * handling and isPersistent.
   */
  protected abstract boolean getKeep();

  /**
   * A TLS context with no key managers whose trust decisions come from
   * trustSelfSignedCertsOnDevice.
   */
  private SSLSocketFactory getSelfSignedSSLSocketFactory()
      throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(null, trustSelfSignedCertsOnDevice, new java.security.SecureRandom());
    return sc.getSocketFactory();
  }

  /**
   * Used only when sslInsecureMode is true; it builds the factory from trustAllCerts.
   */
  private SSLSocketFactory getWideOpenSSLSocketFactoryForDevTestingOnly()
      throws NoSuchAlgorithmException, KeyManagementException {
    // Accepts any certificate; meant for development testing only.

    // Install the all-trusting trust manager
    SSLContext sc = SSLContext.getInstance("TLS");

    sc.init(null, trustAllCerts, new java.security.SecureRandom());

    return sc.getSocketFactory();
  }

  /**
   * Chain checks go through Utilities.verifyCertificate. A false result or any exception becomes a
   * CertificateException, which makes the TLS handshake in connect fail.
   */
  private final TrustManager[] trustSelfSignedCertsOnDevice = new TrustManager[]{
      new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          if (chain != null && chain.length > 0) {
            try {
              if (!Utilities.verifyCertificate(chain)) {
                throw new CertificateException("Unable to verify the client certificate",
                    new CertPathValidatorException(""));
              }
            }
            catch (Exception ex) {
              // The cause is logged, and its message is carried in the wrapped
              // CertPathValidatorException.
              mLogger.error(ex);
              throw new CertificateException("Unable to verify the client certificate",
                  new CertPathValidatorException(ex.getMessage()));
            }
          }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          // Unlike the client check, this passes the chain to verifyCertificate without first
          // testing it for null or empty.
          try {
            if (!Utilities.verifyCertificate(chain)) {
              throw new CertificateException("Unable to verify the server certificate",
                  new CertPathValidatorException(""));
            }
          }
          catch (Exception ex) {
            mLogger.error(ex);
            throw new CertificateException("Unable to verify the server certificate",
                new CertPathValidatorException(ex.getMessage()));
          }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      }
  };

  private final TrustManager[] trustAllCerts = new TrustManager[]{
      new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
          mLogger.debug("Hit testing API checkClientTrusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
          mLogger.debug("Hit testing API checkServerTrusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      }
  };

  /**
   * Builds an MdmServerMessage stamped with the current time, sender "ANS" and the note's funArgs
   * as a bundle, then maps the function to a request type. Both UPDATE_NOW and FORCE_SYNC map to
   * SYNC_ALL. Heartbeat, identification, no-messages and unknown functions leave the type unset,
   * so nothing is dispatched for them.
   */
  protected void processMessageRequest(ANSNote rcvCmd) {
    // Action item to inform higher up EMM thread...
    MdmServerMessage msgRequest = new MdmServerMessage();
    msgRequest.messageTime = System.currentTimeMillis();
    msgRequest.messageSender = "ANS";
    msgRequest.messageData = Utilities.mapToBundle(rcvCmd.getFunArgs());
    final int fun = rcvCmd.getFun();
    switch (fun) {
      case ANSNote.COMMAND_UPDATE_NOW:
      case ANSNote.COMMAND_FORCE_SYNC:
        msgRequest.messageType = NotificationDirector.Requests.SYNC_ALL;
        break;
      case ANSNote.COMMAND_LOCK:
        // Lock
        msgRequest.messageType = NotificationDirector.Requests.LOCK;
        break;
      case ANSNote.COMMAND_WIPE:
        // Wipe
        msgRequest.messageType = NotificationDirector.Requests.WIPE;
        break;
      case ANSNote.COMMAND_ENCRYPT:
        // Encrypt
        msgRequest.messageType = NotificationDirector.Requests.ENCRYPT;
        break;
      case ANSNote.COMMAND_DECRYPT:
        // Decrypt
        msgRequest.messageType = NotificationDirector.Requests.DECRYPT;
        break;
      case ANSNote.COMMAND_UNENROLL:
        // Unenroll
        msgRequest.messageType = NotificationDirector.Requests.UN_ENROLL;
        break;
      case ANSNote.COMMAND_UNLOCK:
        // unlock
        msgRequest.messageType = NotificationDirector.Requests.UNLOCK;
        break;
      case ANSNote.COMMAND_GET_CONTENT:
        // getcontent
        msgRequest.messageType = NotificationDirector.Requests.GET_CONTENT;
        break;
      case ANSNote.COMMAND_OSUPDATE:
        // updateos
        msgRequest.messageType = NotificationDirector.Requests.UPDATE_OS;
        break;
      case ANSNote.COMMAND_HEARTBEAT:
        // heartbeat response
        lastHeartbeatSequence = rcvCmd.getSeq();
        // offer never blocks on this unbounded queue.
        waitForHeartbeatResponse.offer(serverProtocolRevision);
        break;
      // These functions are handled before processMessageRequest is called; reaching here only
      // logs.
      case ANSNote.COMMAND_IDENTIFICATION:
      case ANSNote.COMMAND_NO_MESSAGES_WAITING:
        Log.e(LOG_KEY, "Wrong messaged passed for processing:" + fun);
        break;
      default:
        // Unknown message...
        Log.e(LOG_KEY, "Unsupported message request function:" + fun);
        break;
    }
    // Only a mapped request type reaches NotificationDirector.
    if (!Utilities.isNullOrEmpty(msgRequest.messageType)) {
      NotificationDirector.handleRequest(msgRequest);
    }
  }

  /**
   * Requires ANSNote as the root element. seq, rev, fun, msgCount, ackreq, uuid and funArgs are
   * read into the note, and any other child is skipped with all its contents. Malformed XML
   * throws.
   */
  protected ANSNote parseResponseXml(String xml)
      throws XmlPullParserException, IOException {
    ANSNote theANSNote = new ANSNote();

    StringReader inputString = new StringReader(xml);

    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(inputString);

    // Check to see if the XML is valid...
    boolean skipProcessingEnvelope = false;

    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.nextTag();
    parser.require(XmlPullParser.START_TAG, null, "ANSNote");
    // Each branch consumes its element through its own end tag, so the next END_TAG seen here is
    // the one closing ANSNote.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();

      // Check each element type, process accordingly
      if (name.equals("seq")) {
        theANSNote.setSeq(extractLongVal(parser, "seq"));
      }
      else if (name.equals("rev")) {
        theANSNote.setRev(extractIntegerVal(parser, "rev"));
      }
      else if (name.equals("fun")) {
        theANSNote.setFun(extractIntegerVal(parser, "fun"));
      }
      else if (name.equals("msgCount")) {
        theANSNote.setMsgCount(extractLongVal(parser, "msgCount"));
      }
      else if (name.equals("ackreq")) {
        theANSNote.setAckreq(extractIntegerVal(parser, "ackreq"));
      }
      else if (name.equals("uuid")) {
        theANSNote.setUuid(extractString(parser, "uuid"));
      }
      else if (name.equals("funArgs")) {
        // Reads until the end tag of funArgs. Every child must be a property element, or require
        // throws. Properties missing key or value are dropped.
        while (parser.next() != XmlPullParser.END_TAG) {
          if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
          }
          Property prop = extractProperty(parser, "property");
          if (prop != null) {
            theANSNote.addArg(prop.getName(), prop.getValue());
          }
        }
      }
      else {
        skip(parser);
      }
    }

    // seq and fun are both required; without either, the caller drops the frame.
    boolean invalidResponseMessage = false;
    if (theANSNote.getSeq() == null) {
      Log.e(LOG_KEY, "Sequence missing from response message!");
      invalidResponseMessage = true;
    }
    if (theANSNote.getFun() == null) {
      Log.e(LOG_KEY, "Function missing from response message!");
      invalidResponseMessage = true;
    }

    skipProcessingEnvelope = invalidResponseMessage;

    if (skipProcessingEnvelope) {
      return null;
    }

    return theANSNote;
  }

  /**
   * For example, "<seq>17</seq>" gives 17. An empty element such as <seq/> gives null, because the
   * next event is END_TAG. Text is not trimmed, so " 17" fails to parse, is logged and gives null.
   */
  protected Long extractLongVal(XmlPullParser parser, String tag)
      throws XmlPullParserException, IOException {
    Long longVal = null;
    parser.require(XmlPullParser.START_TAG, null, tag);
    if (parser.next() == XmlPullParser.TEXT) {
      String valStr = parser.getText();
      try {
        longVal = Long.parseLong(valStr);
      }
      catch (NumberFormatException e) {
        Log.e(LOG_KEY, String.format("Bad format for value in %s", tag));
      }
      parser.nextTag();
    }
    parser.require(XmlPullParser.END_TAG, null, tag);
    return longVal;
  }

  /**
   * Same rules as extractLongVal but for int values, so a value beyond the int range also logs and
   * gives null.
   */
  protected Integer extractIntegerVal(XmlPullParser parser, String tag)
      throws XmlPullParserException, IOException {
    Integer intVal = null;
    parser.require(XmlPullParser.START_TAG, null, tag);
    if (parser.next() == XmlPullParser.TEXT) {
      String valStr = parser.getText();
      try {
        intVal = Integer.parseInt(valStr);
      }
      catch (NumberFormatException e) {
        Log.e(LOG_KEY, String.format("Bad format for value in %s", tag));
      }
      parser.nextTag();
    }
    parser.require(XmlPullParser.END_TAG, null, tag);
    return intVal;
  }

  /**
   * Text is trimmed; an empty element gives null rather than an empty string.
   */
  protected String extractString(XmlPullParser parser, String tag)
      throws XmlPullParserException, IOException {
    String val = null;
    parser.require(XmlPullParser.START_TAG, null, tag);
    if (parser.next() == XmlPullParser.TEXT) {
      val = parser.getText().trim();
      parser.nextTag();
    }
    parser.require(XmlPullParser.END_TAG, null, tag);
    return val;
  }

  /**
   * For example, <property key="a" value="b"/> gives Property("a", "b"). The element must contain
   * nothing but whitespace, because nextTag throws on other text. Null is returned when either
   * attribute is absent.
   */
  protected Property extractProperty(XmlPullParser parser, String tag)
      throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, tag);
    final int cnt = parser.getAttributeCount();
    String nameVal = null;
    String valueVal = null;

    for (int i = 0; i < cnt; ++i) {

      String name = parser.getAttributeName(i);
      if (name.equals("key")) {
        nameVal = parser.getAttributeValue(i);
      }
      if (name.equals("value")) {
        valueVal = parser.getAttributeValue(i);
      }
    }

    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, null, tag);

    return (nameVal != null && valueVal != null) ? new Property(nameVal, valueVal) : null;
  }

  /**
   * Skip over the current tag and any sub tags it may contain.
   */
  protected void skip(XmlPullParser parser)
      throws XmlPullParserException, IOException {
    // Must start on a start tag. For <x><y/></x> the depth goes 1, 2, 1, 0 and the parser stops on
    // x's end tag.
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }

  /**
   * Mirrors getKeep.
   */
  public boolean isPersistent() {
    return getKeep();
  }

  /**
   * When enabled, any server certificate is accepted.
   *
   * @param sslInsecureMode true to accept any server certificate
   */
  public void setSSLInsecureMode(boolean sslInsecureMode) {
    // Read only by socketSetupInternal, so it applies from the next connection attempt.
    this.sslInsecureMode = sslInsecureMode;
  }

  protected abstract int getMaxTime();

  /**
   * Returns the last value given to setStatus, initially STARTED.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Reports didReconnect, which this class only initializes to false.
   */
  public boolean isStartedConnection() {
    return didReconnect;
  }

  /**
   * Defaults to false, which selects the certificate-checking trust manager.
   */
  protected boolean sslInsecureMode;
  protected boolean didReconnect = false;

  /**
   * Check the ANS connection on demand
   */
  public int probeANSConnection() {
    // Delegates to the subclass's checkForPulse and returns one of the PULSE_* codes.
    return checkForPulse();
  }

  /**
   * Check if ANS socket is alive
   *
   * @return one of the PULSE_* status codes
   */
  protected abstract int checkForPulse();
}
